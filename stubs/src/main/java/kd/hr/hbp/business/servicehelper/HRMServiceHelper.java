// Stand-in for the HR base platform's micro-service helper: calls go through the platform's dispatch.
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {

    public static Object invokeODCService(String appId, String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("odc", appId, serviceName, methodName, args);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("hrmp", appId, serviceName, methodName, args);
    }
}
