// Stand-in for the kd.bos host: where a shown form opens
package kd.bos.form;

public enum ShowType { InContainer, Modal, MainNewTabPage, NonModal }
