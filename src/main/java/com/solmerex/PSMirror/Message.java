/*
 * Plain data holders for messages: a document with its canvas and artboards, a request naming one
 * artboard of a document, and a device description. Every field is public and no class checks
 * values, so unset fields stay null, 0 or false.
 */
package com.solmerex.PSMirror;

import java.util.ArrayList;

public class Message {
	public static class DocumentMessage {
		public Document document;
		public String from;
		public Client client;
		public String command;
		/**
		 * Raw bytes sent alongside the command; no encoding is fixed here.
		 */
		public byte[] payload;
	}

	public static class Document {
		public String id;
		public String name;
		public Canvas canvas;
		public ArrayList<Artboard> artboards;
	}

	public static class Artboard {
		public String id;
		public String name;
		/**
		 * Artboard bounds are whole numbers, while Canvas uses floats.
		 */
		public int left;
		public int top;
		public int width;
		public int height;
		public boolean visible;
	}

	public static class Canvas {
		public float width;
		public float height;
		public float left;
		public float top;
		public float resolution;
	}

	public static class Client {
		public String os;
		public String host;
		public String ip;
		public String mac;
		public User user;
		public boolean trusted;
	}

	public static class User {
		public int uid;
		public String name;
		public String email;
		public String phone;
		public String avatar;
	}

	public static class RequestMessage {
		public String documentId;
		public String artboardId;
		public String from;
		public String command;
	}

	public static class DeviceMessage {
		public String deviceName;
		public String from;
		public String deviceType;
		public String command;
		public String dpi;
		public String uid;
		public String ip;
		public String mac;
		public int compress;

		/**
		 * Every DeviceMessage starts with deviceType ANDROID; the other fields stay unset until
		 * the caller fills them.
		 */
		public DeviceMessage() {
			deviceType = "ANDROID";
		}
	}
}
