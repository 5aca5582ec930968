/*
 * Stand-in for the platform's person-licence server, which tells whether the listed persons are
 * covered by the licence for an entity and operation. No licence can be had here, so it refuses
 * every request, whatever it is asked.
 */
package kd.bos.license;

import java.util.List;

public final class PersonLicenseServer {
    private PersonLicenseServer() {
    }

    /** Whether every listed person holds a licence for the entity: always refused. */
    public static boolean checkPersons(String appNumber, String entityNumber, List<Long> globalPersonIds) {
        return false;
    }
}
