package com.cg.ccon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CommunityConnectorTest {

    @Test
    void prepareUrlAddsTheCommandToTheServletPath() {
        String cmd = "command=listAvailable&request=send";
        assertEquals("http://h/controller?" + cmd, CommunityConnector.prepareUrl("http://h/", Command.listAvailable));
        assertEquals("http://h/server?" + cmd, CommunityConnector.prepareUrl("http://h/server", Command.listAvailable));
        assertEquals("http://h/ccp/controller?" + cmd, CommunityConnector.prepareUrl("http://h/ccp", Command.listAvailable));
        assertEquals("http://h/server?a=b&" + cmd, CommunityConnector.prepareUrl("http://h/server?a=b", Command.listAvailable));
        assertEquals("http://h/controller?command=hello", CommunityConnector.prepareUrl("http://h/controller?command=hello", Command.listAvailable));
        assertEquals("http://h/ccp", CommunityConnector.prepareUrl("http://h/ccp", null));
    }
}
