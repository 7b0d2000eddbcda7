/*
 * Plain holder of three IconifiedText lists and a noMedia flag.
 */
package com.selvania.ezprint;

import java.util.List;

class DirectoryContents {
	List<IconifiedText> listDir;
	List<IconifiedText> listFile;
	List<IconifiedText> listSdCard;
	boolean noMedia;
}
