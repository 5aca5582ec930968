/*
 * Stand-in for the platform's URL service: the base URL of this server, from the system property
 * "kd.url.domainContext" (default http://localhost:8080/ierp), without a trailing slash.
 */
package kd.bos.url;

public class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = System.getProperty("kd.url.domainContext", "http://localhost:8080/ierp").trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
