package kd.sihc.soefam.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.message.consumer.PersonCadreInfoChangeConsumer;

/**
 * Does the host's part: puts a small set of HR records into the in-memory store, then calls the
 * module the way the platform does and prints the filing persons after each step.
 */
public final class Example {
    private static final HRBaseServiceHelper FILING_PER_BASE = new HRBaseServiceHelper("soefam_filingperbase");

    private Example() {
    }

    public static void main(String[] args) {
        DynamicObject alice = person("Alice");
        DynamicObject bob = person("Bob");
        DynamicObject aliceEmployee = employee(alice, "E001");
        DynamicObject bobEmployee = employee(bob, "E002");
        cadreFile(aliceEmployee, "1");
        cadreFile(bobEmployee, "0");
        filingPerson(alice, aliceEmployee, "1", "A");
        filingPerson(bob, bobEmployee, "1", "A");
        print("Records put in place");

        PersonCadreInfoChangeConsumer consumer = new PersonCadreInfoChangeConsumer();
        String ids = "[" + alice.getLong("id") + "," + bob.getLong("id") + "]";
        consumer.onMessage("{\"msgtype\":\"createCadreFile\",\"msgcontent\":" + ids + "}", "msg-1", false,
            messageId -> System.out.println("acked " + messageId));
        print("After createCadreFile (only Alice holds a cadre file with business status 1)");
        consumer.onMessage("{\"msgtype\":\"quitCadreFile\",\"msgcontent\":" + ids + "}", "msg-2", false,
            messageId -> System.out.println("acked " + messageId));
        print("After quitCadreFile");
    }

    private static DynamicObject save(String entity, Object... values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject record = helper.generateEmptyDynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        helper.save(new DynamicObject[] {record});
        return record;
    }

    private static DynamicObject person(String name) {
        return save("hrpi_globalperson", "name", name);
    }

    private static DynamicObject employee(DynamicObject person, String number) {
        return save("hrpi_employee", "name", person.getString("name"), "empnumber", number, "globalperson", person);
    }

    private static void cadreFile(DynamicObject employee, String businessStatus) {
        save("soebs_cadrefile", "employee", employee, "businessstatus", businessStatus);
    }

    private static void filingPerson(DynamicObject person, DynamicObject employee, String listType, String filingStatus) {
        save("soefam_filingperbase", "globalperson", person, "employee", employee,
            "listtype", listType, "filingstatus", filingStatus, "effstatus", "1");
    }

    private static void print(String step) {
        System.out.println("== " + step);
        for (DynamicObject record : FILING_PER_BASE.loadDynamicObjectArray(null)) {
            System.out.printf("  filing person %d: %s (%s) listtype=%s filingstatus=%s cadrefile=%s iscadre=%s%n",
                record.getLong("id"), record.getString("employee.name"), record.getString("employee.empnumber"),
                record.getString("listtype"), record.getString("filingstatus"), record.getString("cadrefile"),
                record.getString("iscadre"));
        }
    }
}
