/*
 * Calls the custom org team service through ServiceHost and checks add, change, both query
 * methods, enable, disable and their error replies. A successful call has data set to "success",
 * and a failed one carries a message. Names at a given date are read back from the team's history
 * versions.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.host.ServiceHost;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

public class HAOSCustomOrgTeamServiceTest {

    private static final String TEAM = "IHAOSCustomOrgTeamService ";

    private static JSONObject call(String line) {
        return JSON.parseObject(ServiceHost.call(TEAM + line));
    }

    /**
     * Adds one disabled team with the given boid, number and name, effective 2024-01-01, and
     * asserts the add succeeded.
     */
    private static void addTeam(long boid, String number, String name) {
        assertEquals("success", call("add [[{\"$entity\":\"haos_ctorgteam\",\"boid\":" + boid + ",\"number\":\"" + number + "\",\"name\":\""
            + name + "\",\"otclassify\":1050,\"level\":1,\"status\":\"C\",\"enable\":\"0\",\"bsed\":\"2024-01-01\"}]]").getString("data"));
    }

    private static String nameAt(long boid, String date) {
        return HisVersionService.versionAt("haos_ctorgteam", boid, DynamicObject.toDate(date)).getString("name");
    }

    @Test
    public void addChangeAndQuery() {
        addTeam(7101, "CT_T1", "甲");
        // A change with bsed 2024-06-01 splits the history: the old name holds through 2024-05-31
        // and the new one from 2024-06-01, and queryById reports the new one.
        assertEquals("success", call("change [[{\"$entity\":\"haos_ctorgteam\",\"boid\":7101,\"name\":\"乙\",\"bsed\":\"2024-06-01\"}]]")
            .getString("data"));
        assertEquals("甲", nameAt(7101, "2024-05-31"));
        assertEquals("乙", nameAt(7101, "2024-06-01"));
        assertEquals("乙", call("queryById [7101]").getJSONObject("data").getString("name"));
        // queryByIds skips the unknown id 9999 and returns only the one existing team.
        assertEquals(1, call("queryByIds [[7101,9999],\"name\"]").getJSONArray("data").size());

        // Changing an unknown boid fails with code 500 and success false. An empty list, id 0, and
        // a list of only unknown ids each get their own message.
        JSONObject unknown = call("change [[{\"$entity\":\"haos_ctorgteam\",\"boid\":7199,\"name\":\"x\",\"bsed\":\"2024-06-01\"}]]");
        assertEquals("500", unknown.getString("code"));
        assertEquals(false, unknown.getBoolean("success"));
        assertEquals("orgTeams is required", call("add [[]]").getString("message"));
        assertEquals("id is required", call("queryById [0]").getString("message"));
        assertEquals("data does not exist", call("queryByIds [[7198],\"name\"]").getString("message"));
    }

    @Test
    public void enableAndDisableByClassificationEntity() {
        addTeam(7201, "CT_T2", "丙");
        // Enable and then disable flip the enable field from 1 to 0; disabling an unknown id
        // reports that it does not exist.
        assertEquals("success", call("enable [[7201]]").getString("data"));
        assertEquals("1", call("queryById [7201]").getJSONObject("data").getString("enable"));
        assertEquals("success", call("disable [[7201]]").getString("data"));
        assertEquals("0", call("queryById [7201]").getJSONObject("data").getString("enable"));
        assertEquals("data does not exist", call("disable [[7299]]").getString("message"));
    }
}
