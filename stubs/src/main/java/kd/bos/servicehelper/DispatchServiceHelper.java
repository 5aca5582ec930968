/*
 * Stand-in for the platform's remote-service dispatcher. Each remote service that the module calls
 * (cloud, app, service name) is served by a small stand-in class in kd.bos.stubs.remote that works
 * on the in-memory records; the call goes to its public method of that name taking as many
 * arguments. A call to any other service fails.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.stubs.remote.HAOSBatchAdminOrgInfoQueryService;
import kd.bos.stubs.remote.HAOSStructProjectService;
import kd.bos.stubs.remote.HBJMJobService;
import kd.bos.stubs.remote.HRCSDataPermissionService;
import kd.bos.stubs.remote.HRCSStrategyService;
import kd.bos.stubs.remote.OcrService;
import kd.bos.stubs.remote.PositionService;
import kd.bos.stubs.remote.TaskService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("hrmp/hrcs/IHRCSStrategyService", new HRCSStrategyService());
        SERVICES.put("hrmp/hrcs/IHRCSDataPermissionService", new HRCSDataPermissionService());
        SERVICES.put("hrmp/haos/IHAOSBatchAdminOrgInfoQueryService", new HAOSBatchAdminOrgInfoQueryService());
        SERVICES.put("hrmp/haos/IHAOSStructProjectService", new HAOSStructProjectService());
        SERVICES.put("hrmp/hbpm/IPositionService", new PositionService());
        SERVICES.put("hrmp/hbjm/IHBJMJobService", new HBJMJobService());
        SERVICES.put("ssc/task/ITaskService", new TaskService());
        SERVICES.put("ai/cvp/OcrService", new OcrService());
    }

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String key = cloud + "/" + app + "/" + service;
        Object target = SERVICES.get(key);
        Object[] params = args == null ? new Object[0] : args;
        if (target != null) {
            for (Method candidate : target.getClass().getMethods()) {
                // The first public method with this name and argument count is taken, in the order
                // getMethods gives, with no check of argument types; an argument of the wrong type
                // fails in Method.invoke with IllegalArgumentException, which reaches the caller
                // as it is.
                if (candidate.getName().equals(method) && candidate.getParameterCount() == params.length) {
                    return invoke(target, candidate, params);
                }
            }
        }
        throw new UnsupportedOperationException("no remote service " + key + "." + method + " with " + params.length + " arguments");
    }

    private static Object invoke(Object target, Method method, Object[] params) {
        try {
            return method.invoke(target, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
