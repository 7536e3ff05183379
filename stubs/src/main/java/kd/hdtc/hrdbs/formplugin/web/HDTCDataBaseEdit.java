// Small working replacement of the maker's module kd.hdtc.hrdbs: base of edit-page plug-ins
package kd.hdtc.hrdbs.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class HDTCDataBaseEdit extends AbstractFormPlugin {
}
