// Small working replacement of the maker's module kd.hdtc.hrdbs: base of list plug-ins
package kd.hdtc.hrdbs.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class HDTCDataBaseList extends AbstractListPlugin {
}
