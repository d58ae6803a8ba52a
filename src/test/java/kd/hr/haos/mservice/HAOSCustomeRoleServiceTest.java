/*
 * Calls the custom role service through ServiceHost. It checks saving, modifying, removing and
 * reading the roles of one team, and reading and adding role templates for a structure type.
 * numbers() reduces a reply's rows to their numbers, so order can be compared as one string.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.service.host.ServiceHost;

public class HAOSCustomeRoleServiceTest {

    private static final String ROLE = "IHAOSCustomeRoleService ";

    private static JSONObject call(String line) {
        return JSON.parseObject(ServiceHost.call(ROLE + line));
    }

    /**
     * Joins each row's number with single spaces and trims the trailing one, e.g. rows R1 and R2
     * give "R1 R2"; an empty array gives an empty string.
     */
    private static String numbers(JSONArray rows) {
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            numbers.append(rows.getJSONObject(i).getString("number")).append(' ');
        }
        return numbers.toString().trim();
    }

    @Test
    public void saveModifyRemoveAndQueryRoles() {
        // R2 is saved before R1, so the "R1 R2" result below shows the team query does not return
        // rows in insertion order.
        for (String role : new String[]{"8102,\"R2\",\"成员\"", "8101,\"R1\",\"负责人\""}) {
            // Splits each spec on commas into boid, quoted number and quoted name, and pastes them
            // into the JSON as they are.
            String[] v = role.split(",");
            assertEquals("success", call("saveCustomeRole [{\"$entity\":\"haos_customorole\",\"boid\":" + v[0] + ",\"number\":" + v[1]
                + ",\"name\":" + v[2] + ",\"orgteam\":7301,\"bsed\":\"2024-01-01\"}]").getString("data"));
        }
        assertEquals("success", call("modifyCustomeRole [{\"$entity\":\"haos_customorole\",\"boid\":8102,\"name\":\"成员2\",\"bsed\":\"2024-03-01\"}]")
            .getString("data"));
        JSONObject modified = call("getCustomeRoles [[8102]]").getJSONArray("data").getJSONObject(0);
        assertEquals("成员2", modified.getString("name"));
        assertEquals("2024-03-01 00:00:00", modified.getString("bsed"));
        assertEquals("R1 R2", numbers(call("getCustomeRolesByTeamId [[7301]]").getJSONArray("data")));

        assertEquals("success", call("removeCustomeRole [[8101]]").getString("data"));
        assertEquals("R2", numbers(call("getCustomeRolesByTeamId [[7301]]").getJSONArray("data")));
        // Removing a role that is already removed still reports success.
        assertEquals(true, call("removeCustomeRole [[8101]]").getBoolean("success"));
        assertEquals("ids is required。", call("getCustomeRoles [[]]").getString("message"));
    }

    @Test
    public void roleTemplatesOfStructType() {
        // Type 1100 starts with two templates; R00, added next, then sorts first. -1 is rejected
        // as an invalid type.
        assertEquals("R01 R02", numbers(call("getCustomeRoleTpls [1100]").getJSONArray("data")));
        assertEquals("success", call("selectCustomeRoleTpls [[{\"$entity\":\"haos_addhasrole\",\"number\":\"R00\",\"name\":\"顾问\","
            + "\"structtype\":1100,\"iscurrentversion\":true,\"datastatus\":\"1\"}]]").getString("data"));
        assertEquals("R00 R01 R02", numbers(call("getCustomeRoleTpls [1100]").getJSONArray("data")));
        assertEquals("structtype is invalided。", call("getCustomeRoleTpls [-1]").getString("message"));
    }
}
