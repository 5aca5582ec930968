/*
 * Stand-in for the sibling module's client of the HR person service. The foreign-affairs module
 * only obtains it through its service factory and calls nothing on it.
 */
package kd.sihc.soebs.business.application.external;

public class SihcIHRPIPersonService {
}
