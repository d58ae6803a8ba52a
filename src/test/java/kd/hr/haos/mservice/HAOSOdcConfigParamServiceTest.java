/*
 * Checks the config-param query: a stored name returns its value as a JSON string, an unknown name
 * returns "0", and an empty name returns an error object.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.service.host.ServiceHost;

public class HAOSOdcConfigParamServiceTest {

    @Test
    public void storedValueUnknownNameAndEmptyName() {
        assertEquals("\"1000\"", ServiceHost.call("IHAOSOdcConfigParamService queryParamValueOfOdcConfigParam [\"OrgInitPageSIze\"]"));
        assertEquals("\"0\"", ServiceHost.call("IHAOSOdcConfigParamService queryParamValueOfOdcConfigParam [\"x\"]"));
        assertEquals("{\"error\":\"param is empty\"}", ServiceHost.call("IHAOSOdcConfigParamService queryParamValueOfOdcConfigParam [\"\"]"));
    }
}
