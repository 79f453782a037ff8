// Stand-in for the platform library restWebServicesBase.dto: the request body of the notification service.
package com.lanvebex.restWebServicesBase.dto;

import java.util.List;
import java.util.Map;

public class NotificationReqDTO {
	public List<Item> items;

	public static class Item {
		public String type;
		public String appID;
		public List<String> notifications;
		public List<NlsReg> nls;
		public List<String> usersTarget;
		public String platformID;
		public Message message;
		public Service service;
	}

	public static class NlsReg {
		public String lang;
		public Map<String, String> texts;

		public NlsReg() {
		}

		public NlsReg(String lang, Map<String, String> texts) {
			this.lang = lang;
			this.texts = texts;
		}
	}

	public static class Icon {
		public String type;
		public String data;
	}

	public static class Nls {
		public String msg;
		public Map<String, String> data;
	}

	public static class Message {
		public Icon icon;
		public Nls nls;

		public Message() {
		}

		public Message(Icon icon, Nls nls) {
			this.icon = icon;
			this.nls = nls;
		}
	}

	public static class Service {
		public String appID;
		public String notificationID;
	}
}
