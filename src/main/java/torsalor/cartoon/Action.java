/*
 * Builds one animation sequence from an XML element. It reads an id, an optional base directory
 * and an optional "WxH" size, then turns each child element into a Frame and keeps only the frames
 * whose src is set. A missing size falls back to the canvas size that Actions passes in. load,
 * destroy and destroyPartially walk the kept frames in order and delegate to each Frame.
 */
package torsalor.cartoon;

import java.util.ArrayList;

import torsalor.core.utilities.Utilities;
import torsalor.xml.XmlElement;

public class Action {

	public final Actions actions;
	public final String id;
	public final String baseDir;
	public final int actionWidth;
	public final int actionHeight;

	public final ArrayList<Frame> list = new ArrayList<Frame>();

	public Action(Actions actions, int canvasWidth, int canvasHeight, XmlElement xml) {
		this.actions = actions;
		if (xml.attributes != null) {
			this.id = xml.attributes.get(TagName.ATTR_ID);
			String baseDir = xml.attributes.get(TagName.ATTR_ACTION_BASEDIR);
			if (baseDir != null) {
				baseDir = baseDir.trim();
				while (baseDir.endsWith("/")) {
					baseDir = baseDir.substring(0, baseDir.length() - 1);
				}
				final String lower = baseDir.toLowerCase();
				// A base directory without an http, https or file scheme is discarded and stored
				// as null.
				if (!lower.startsWith("http://") && !lower.startsWith("https://") && !lower.startsWith("file://")) {
					baseDir = null;
				}
			}
			this.baseDir = baseDir;
			final String size = xml.attributes.get(TagName.ATTR_SIZE);
			// The "x" test runs before lowercasing, so "320X240" fails it and the action keeps the
			// canvas size. "320x240x1" splits into three parts, and only the first two are read.
			if (size != null && size.contains("x")) {
				final String[] sizeArray = size.trim().toLowerCase().split("x", -1);
				actionWidth = Utilities.getInt(sizeArray[0], canvasWidth);
				actionHeight = Utilities.getInt(sizeArray[1], canvasHeight);
			} else {
				actionWidth = canvasWidth;
				actionHeight = canvasHeight;
			}
		} else {
			this.id = null;
			this.baseDir = null;
			actionWidth = canvasWidth;
			actionHeight = canvasHeight;
		}
		if (xml.childs != null && xml.childs.size() > 0) {
			for (int i = 0; i < xml.childs.size(); i++) {
				Frame frame = new Frame(this, xml.childs.get(i));
				// Children with no src are left out, so positions in list count only the kept
				// frames.
				if (frame.src != null) {
					list.add(frame);
				}
			}
		}
	}

	public Frame getFrame(int position) {
		return (position > list.size() - 1) ? null : list.get(position);
	}

	public int size() {
		return list.size();
	}

	public void removeFrame(int position) {
		list.remove(position);
	}

	public void destroyPartially(ArrayList<Frame> retains) {
		for (int i = 0; i < list.size(); i++) {
			final Frame frame = list.get(i);
			if (frame != null && !retains.contains(frame)) {
				frame.destroy();
			}
		}
	}

	public void destroy() {
		for (int i = 0; i < list.size(); i++) {
			final Frame frame = list.get(i);
			if (frame != null) {
				frame.destroy();
			}
		}
	}

	public void load() {
		for (int i = 0; i < list.size(); i++) {
			final Frame frame = list.get(i);
			if (frame != null) {
				frame.load();
			}
		}
	}

}
