/*
 * A list of File objects that can delete all of its files from disk or sort itself by file
 * extension.
 */
package pl.eldalio.jtc.common.files;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lista plików.
 */
public class FileList extends ArrayList<File> {

	private static final long serialVersionUID = 1L;

	/**
	 * Usuwa z dysku wszystkie pliki z listy.
	 */
	public void deleteFiles() {
		for (File lvFile : this) {
			// The boolean result of delete() is ignored, so a file that cannot be removed stays on
			// disk and no error is raised.
			lvFile.delete();
		}
	}

	/**
	 * Sortuje pliki według rozszerzenia, rosnąco lub (pmDescending) malejąco.
	 */
	public void sortByExtension(boolean pmDescending) {
		Comparator<File> lvComparator = new Comparator<File>() {
			public int compare(File pmFile1, File pmFile2) {
				// Plain String order, so it is case-sensitive: "TXT" sorts before "txt".
				return getExtension(pmFile1).compareTo(getExtension(pmFile2));
			}
		};
		Collections.sort(this, pmDescending ? Collections.reverseOrder(lvComparator) : lvComparator);
	}

	private static String getExtension(File pmFile) {
		String lvName = pmFile.getName();
		int lvPos = lvName.lastIndexOf('.');
		// Takes the text after the last dot; a name with no dot gives "", which sorts first in
		// ascending order. Example: archive.tar.gz gives gz.
		return lvPos < 0 ? "" : lvName.substring(lvPos + 1);
	}
}
