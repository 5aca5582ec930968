/*
 * Stand-in for the platform's event where a list cell is packed for display: the text to show.
 */
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {
    private Object formatValue;

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
