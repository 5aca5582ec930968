/*
 * Stand-in for the platform's show parameter of a bill on the mobile client: a record's show
 * parameter with parameters for the client.
 */
package kd.bos.bill;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;

public class MobileBillShowParameter extends BaseShowParameter {
    private final Map<String, Object> clientParams = new LinkedHashMap<>();

    public void setClientParam(String name, Object value) {
        clientParams.put(name, value);
    }

    public Object getClientParam(String name) {
        return clientParams.get(name);
    }
}
