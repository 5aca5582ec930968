/*
 * Stand-in for the platform's matched print template.
 */
package kd.bos.print.matchtpl;

public class MatcherTpl {
    private final String tplId;

    public MatcherTpl(String tplId) {
        this.tplId = tplId;
    }

    public String getTplId() {
        return tplId;
    }
}
