import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for the cut files (*.dat) that procSave writes and procLoad reads. Folders
 * pass too, so the chooser can move between them.
 */
public class MyFilter extends FileFilter {

public boolean accept(File f){
	if(f.isDirectory()) return true;
	return f.getName().toLowerCase().endsWith(".dat");
}

public String getDescription(){
	return "カットデータ (*.dat)";
}

}
