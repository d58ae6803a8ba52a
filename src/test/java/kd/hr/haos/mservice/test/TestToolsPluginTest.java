/*
 * Drives the haos_testtools form through FormHost the way a user would: open it, set field values
 * (with a row index for entry rows), click buttons, and select rows. Each call returns the form
 * state as JSON, and the tests read its notification, values and texts parts. The form is reopened
 * before every test. The tests cover message lookup, a typed-parameter service call with its
 * history and copy-back, a call with a JSON body, and decoding a saved scheme.
 */
package kd.hr.haos.mservice.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.service.host.ServiceHost;

/**
 * The test-tool form opened in the form host, as a user fills and clicks it.
 */
public class TestToolsPluginTest {

    private static JSONObject form(String method, String args) {
        // args are raw JSON array members, so text values must carry their own quotes.
        return JSON.parseObject(ServiceHost.call("kd.bos.form.host.FormHost " + method + " [" + args + "]"));
    }

    @Before
    public void open() {
        form("open", "\"haos_testtools\"");
    }

    @Test
    public void messageLookupShowsTheRecordOrSaysWhatIsMissing() {
        // With no message number, the click only notifies and asks for one; an unknown number says
        // that no data was found.
        assertEquals("请填写消息编码进行查询", form("click", "\"searchmsg\"").getString("notification"));
        form("setValue", "\"msgnumber\",\"NOPE\"");
        assertEquals("没有查询到数据", form("click", "\"searchmsg\"").getString("notification"));
        form("setValue", "\"msgnumber\",\"MSG-0001\"");
        JSONArray rows = form("click", "\"searchmsg\"").getJSONObject("values").getJSONArray("msgentry");
        // The found message fills five entry rows. Row 1 holds the title caption, and row 4 holds
        // map data shown in Java's {key=value} form.
        assertEquals(5, rows.size());
        assertEquals("消息标题", rows.getJSONObject(1).getString("msgcolname"));
        assertEquals("{name=张三}", rows.getJSONObject(4).getString("msgcoldata"));
    }

    @Test
    public void typedParamsCallTheServiceAndTheHistoryCopiesBack() {
        assertEquals("请填写云应用标识", form("click", "\"servicebtn\"").getString("notification"));
        fillService("IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery");
        // Row 0 is a list of longs holding org 100000. Row 1 is a single date left empty at first.
        form("setValue", "\"paramtype\",\"long\",0");
        form("setValue", "\"paramarrtype\",\"list\",0");
        form("setValue", "\"paramdata_tag\",\"100000\",0");
        form("setValue", "\"paramtype\",\"date\",1");
        form("setValue", "\"paramarrtype\",\"single\",1");
        // The missing value is reported with a 1-based row number, so the second row is called row
        // 2.
        assertEquals("第2行请填写参数值\n", form("click", "\"servicebtn\"").getString("notification"));
        form("setValue", "\"paramdata_tag\",\"2024-05-01\",1");
        JSONObject answer = JSON.parseObject(form("click", "\"servicebtn\"").getJSONObject("texts").getString("serviceresponse"));
        // The service answer is JSON text keyed by org id as a string.
        assertEquals("ROOT", answer.getJSONObject("100000").getString("number"));
        form("setValue", "\"servicename\",\"IHAOSNoSuch\"");
        assertEquals("服务不存在，请检查应用标识、服务配置以及参数", form("click", "\"servicebtn\"").getString("notification"));

        // Reopening clears the fields, so copying with no history row selected asks for a
        // selection.
        open();
        assertEquals("请选择数据", form("click", "\"copyservicebtn\"").getString("notification"));
        JSONArray history = form("click", "\"searchservicebtn\"").getJSONObject("values").getJSONArray("listentryentity");
        int last = history.size() - 1;
        // The copied row names the first service, not IHAOSNoSuch, so the failed call is not the
        // last history row.
        assertEquals("adminOrgInfoQuery", history.getJSONObject(last).getString("listmethodname"));
        form("selectRows", "\"listentryentity\",[" + last + "]");
        JSONObject values = form("click", "\"copyservicebtn\"").getJSONObject("values");
        assertEquals("IHAOSBatchAdminOrgInfoQueryService", values.getString("servicename"));
        // Copying restores the service name and every parameter row, including row 1's date value.
        assertEquals("2024-05-01", values.getJSONArray("entryentity").getJSONObject(1).getString("paramdata"));
    }

    @Test
    public void jsonBodyCallShowsTheAnswerOrTheFault() {
        fillService("IHAOSOdcConfigParamService", "queryParamValueOfOdcConfigParam");
        JSONObject refused = form("click", "\"jsonbtn\"");
        assertEquals("请填写接口类全路径", refused.getString("notification"));
        // Without an interface class path the call is refused, and no response text is written.
        assertFalse(refused.getJSONObject("texts").containsKey("serviceresponse"));
        form("setValue", "\"classpath\",\"kd.hr.haos.mservice.api.IHAOSOdcConfigParamService\"");
        // The body is JSON text, here a quoted string, and the answer comes back as JSON text too.
        form("setValue", "\"requestparam\",\"\\\"OrgInitPageSIze\\\"\"");
        assertEquals("\"1000\"", form("click", "\"jsonbtn\"").getJSONObject("texts").getString("serviceresponse"));
        form("setValue", "\"requestparam\",\"\\\"\\\"\"");
        // A service exception is shown as the response text instead of a notification.
        assertEquals("kd.bos.exception.KDException: param is empty",
            form("click", "\"jsonbtn\"").getJSONObject("texts").getString("serviceresponse"));
    }

    @Test
    public void savedSchemeDecodesToItsFieldName() {
        form("setValue", "\"schemaid\",\"9999\"");
        // An unknown scheme id leaves schemadetails unset without any notice; a known id decodes
        // to a field name.
        assertFalse(form("click", "\"decryption\"").getJSONObject("texts").containsKey("schemadetails"));
        form("setValue", "\"schemaid\",\"2001\"");
        JSONObject state = form("click", "\"decryption\"");
        assertEquals("number", state.getJSONObject("texts").getString("schemadetails"));
        assertNull(state.getString("notification"));
    }

    /**
     * Fills the cloud, app, service and method fields that both service-call tests need before
     * clicking.
     */
    private static void fillService(String service, String method) {
        form("setValue", "\"cloudid\",\"odc\"");
        form("setValue", "\"appid\",\"haos\"");
        form("setValue", "\"servicename\",\"" + service + "\"");
        form("setValue", "\"methodname\",\"" + method + "\"");
    }
}
