// Small working replacement of the maker's module kd.hdtc.hrdbs: base of dynamic-form plug-ins
package kd.hdtc.hrdbs.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractHDTCFormPlugin extends AbstractFormPlugin {
}
