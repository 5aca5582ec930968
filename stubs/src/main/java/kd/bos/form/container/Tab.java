/*
 * Stand-in for the platform's tab control: the key of the current tab page.
 */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
