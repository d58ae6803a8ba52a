// Stand-in for the HR base platform's prompt upgrade: a system parameter's shown prompt (hbp_paramprompt.prompt)
// takes the text an upgrade's SQL scripts delivered (newprompt).
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRStringUtils;

public class UpdatePromptHelper {

    /** success when every id names a prompt; the log lists the updated and the missing ids */
    public static UpgradeResult updatePrompt(List<Long> promptIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbp_paramprompt");
        Set<Long> missing = new LinkedHashSet<>(promptIds);
        List<DynamicObject> changed = new ArrayList<>();
        List<Long> updatedIds = new ArrayList<>();
        for (DynamicObject prompt : helper.query("prompt,newprompt", new QFilter[]{new QFilter("id", "in", promptIds)})) {
            missing.remove(prompt.getLong("id"));
            String text = prompt.getString("newprompt");
            if (HRStringUtils.isNotEmpty(text) && !text.equals(prompt.getString("prompt"))) {
                prompt.set("prompt", text);
                changed.add(prompt);
                updatedIds.add(prompt.getLong("id"));
            }
        }
        helper.update(changed.toArray(new DynamicObject[0]));
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(missing.isEmpty());
        result.setLog("prompts updated: " + updatedIds + ", not found: " + missing);
        return result;
    }
}
