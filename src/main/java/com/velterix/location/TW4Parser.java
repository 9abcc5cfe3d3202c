package com.velterix.location;

import com.velterix.common.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the mesh list of a design's scene file.
 *
 * The scene file lies in the design's folder, AppUtils.getScenesDir() + designNo, and is the
 * first file (by name) ending in ".tw4"; a folder holding only a saved scene ("custom_*.wnw")
 * is read from that file instead. Both are plain UTF-8 text, one entry per line:
 *
 *   # a comment; blank lines are skipped
 *   mesh wall_01.msh      a mesh piece, kept as scenes/{designNo}/models/wall_01.msh
 *   texture wall.jpg      any other keyword (texture, sky, camera ...) is not a mesh and skipped
 *
 * The keyword and the file name are parted by blanks; the name is the rest of the line.
 * parseScene returns the mesh file names in file order, or an empty list when there is no
 * scene file.
 */
public class TW4Parser {

	public List<String> parseScene(String designNo) {
		List<String> meshes = new ArrayList<String>();
		File sceneFile = findSceneFile(new File(AppUtils.getScenesDir() + designNo));
		if (sceneFile == null) {
			return meshes;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(sceneFile), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// A tab or a blank after "mesh" both count. substring(5) drops the keyword and one
				// separator, and trim drops any further blanks, so "mesh   wall_01.msh" gives
				// "wall_01.msh". A bare "mesh" line, or a "# mesh" comment, is skipped.
				if (line.startsWith("mesh ") || line.startsWith("mesh\t")) {
					meshes.add(line.substring(5).trim());
				}
			}
		} catch (Exception e) {
			// On a read error the meshes read so far are still returned, so the list may be
			// partial.
			LogUtil.error("TW4Parser", "读取场景文件失败: " + sceneFile);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
		return meshes;
	}

	private File findSceneFile(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null when the folder is missing or is not a folder.
		if (files == null) {
			return null;
		}
		// listFiles has no set order; sorting makes "first by name" stable from run to run.
		Arrays.sort(files);
		File saved = null;
		for (File f : files) {
			// A .tw4 file wins even when a .wnw file sorts before it. Of several .wnw files, only
			// the first by name is kept.
			if (f.isFile() && f.getName().endsWith(".tw4")) {
				return f;
			}
			if (saved == null && f.isFile() && f.getName().endsWith(".wnw")) {
				saved = f;
			}
		}
		return saved;
	}
}
