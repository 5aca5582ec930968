/*
 * Stand-in for the platform's show parameter of a mobile form: a form show parameter with
 * parameters for the mobile client.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class MobileFormShowParameter extends FormShowParameter {
    private final Map<String, Object> clientParams = new LinkedHashMap<>();

    public void setClientParam(String name, Object value) {
        clientParams.put(name, value);
    }

    public Object getClientParam(String name) {
        return clientParams.get(name);
    }
}
