// Small working replacement of the maker's module kd.hr.hbp: base of list plug-ins
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class HRDataBaseList extends AbstractListPlugin {
}
