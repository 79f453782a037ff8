/*
 * Builds JSON payloads for a notification service and sends UI notifications about MBOM job
 * completion or failure to a single user. sendNotification(NotifMsg, …) picks a cloud or
 * on-premise sender, posts the UI notification and, if that does not succeed, posts a registration
 * of the NLS key texts for each language and then resends the notification once. Success is judged
 * by parsing the service's JSON reply for a zero statusCode in its first element.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.dto.NotificationReqDTO;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.serviceDiscovery.TenantWithEnv;

import jakarta.jms.ConnectionFactory;
import jakarta.json.bind.Jsonb;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class CreateMBOMNotifService {

	private final IJsonbService jsonbService;
	private final TenantWithEnv tenantWithEnv;
	private final ConnectionFactory connectionFactory;
	private final ServiceURLRegistry serviceURLRegistry;
	/**
	 * Language code mapped to its NLS key-to-text table; used only to build the registration
	 * payload.
	 */
	private final Map<String, Map<String, String>> langToI18n;

	private static final String MFN_APP_ID = "DELMFN_AP";
	private static final String CREATE_MBOM_SETTING = "createMBOM.job.setting";

	/**
	 * Each constant's key is also returned by getNlsKeys, so the NLS file and the registration
	 * carry the same keys.
	 */
	public static enum NotifMsg {
		CM_COMPLETED("createMBOM.job.completed"), CM_FAILED("createMBOM.job.failed");

		private final String keyName;

		private NotifMsg(final String keyName) {
			this.keyName = keyName;
		}

		public String keyName() {
			return keyName;
		}
	}

	public CreateMBOMNotifService(final IJsonbService jsonbService, final TenantWithEnv tenantWithEnv,
			final ConnectionFactory connectionFactory, final ServiceURLRegistry serviceURLRegistry,
			final Map<String, Map<String, String>> langToI18n) {
		this.jsonbService = jsonbService;
		this.tenantWithEnv = tenantWithEnv;
		this.connectionFactory = connectionFactory;
		this.serviceURLRegistry = serviceURLRegistry;
		this.langToI18n = langToI18n;
	}

	/**
	 * Keys the NLS file needs for the push notifications of the CM flow.
	 */
	public static List<String> getNlsKeys() {
		return List.of(CREATE_MBOM_SETTING, NotifMsg.CM_COMPLETED.keyName(), NotifMsg.CM_FAILED.keyName());
	}

	public static List<String> getLanguages() {
		return List.of("en", "de", "fr", "it", "ja", "zh", "ko");
	}

	private Jsonb getJsonb() {
		return jsonbService.getJsonb();
	}

	/**
	 * Produces one PUSH_NOTIFICATIONID item with one NlsReg per entry of langToI18n, in the map's
	 * iteration order.
	 */
	private String createDynamicRegistrationJson() {
		var service = new NotificationReqDTO.Item();
		service.type = "PUSH_NOTIFICATIONID";
		service.appID = MFN_APP_ID;
		service.notifications = List.of(CREATE_MBOM_SETTING);
		service.nls = langToI18n.entrySet().stream().map(e -> new NotificationReqDTO.NlsReg(e.getKey(), e.getValue())).toList();
		var payload = new NotificationReqDTO();
		payload.items = List.of(service);
		return toNotifJson(payload);
	}

	/**
	 * The message refers to the NLS key, not to text; the MFG_TITLE placeholder is filled from
	 * mfgTitle, and Map.of rejects a null title with a NullPointerException.
	 */
	private String createUINotificationJson(final NotifMsg msg, final String mfgTitle, final String userId) {
		var icon = new NotificationReqDTO.Icon();
		icon.type = "appID";
		icon.data = MFN_APP_ID;
		var nls = new NotificationReqDTO.Nls();
		nls.msg = msg.keyName();
		// The mfgTitle value is what the service substitutes into the translated text at the
		// MFG_TITLE placeholder.
		nls.data = Map.of("MFG_TITLE", mfgTitle);
		var message = new NotificationReqDTO.Message(icon, nls);
		var srv = new NotificationReqDTO.Service();
		srv.appID = MFN_APP_ID;
		srv.notificationID = CREATE_MBOM_SETTING;
		var service = new NotificationReqDTO.Item();
		service.type = "NOTIF_UI";
		service.usersTarget = List.of(userId);
		// The target platform is the tenant held by the registry.
		service.platformID = serviceURLRegistry.getTenant();
		service.message = message;
		service.service = srv;
		var payload = new NotificationReqDTO();
		payload.items = List.of(service);
		return toNotifJson(payload);
	}

	private String toNotifJson(final NotificationReqDTO notifReq) {
		return getJsonb().toJson(notifReq);
	}

	@SuppressWarnings("unchecked")
	private List<Object> readNotifResponse(final String response) {
		// The reply is parsed as an untyped list, so elements arrive as raw maps and numbers whose
		// type the caller must test.
		return (List<Object>) getJsonb().fromJson(response, List.class);
	}

	@SuppressWarnings("rawtypes")
	private boolean parseSentNotificationStatusToCheckIfItSucceeded(final String jsonResp) {
		var list = readNotifResponse(jsonResp);
		var oSingleRaw = JavaUtils.getFirstElementSafe(list);
		if (oSingleRaw.isEmpty() || !(oSingleRaw.orElseThrow() instanceof Map singleRaw)) {
			return false;
		}
		// statusCode 0 means the notification was sent
		return (Boolean) JavaUtils.getFromMap("statusCode", singleRaw).map(statCode -> {
			if (statCode instanceof Integer num) {
				return num.intValue() == 0;
			}
			if (statCode instanceof BigDecimal num) {
				return num.intValue() == 0;
			}
			return false;
		}).orElse(false);
	}

	/**
	 * An empty reply prints a message and counts as failure, which sends the caller into the
	 * register-and-retry path.
	 */
	private boolean sendNotification(final NotificationSender notifSender, final String payload) {
		var notifRespJson = notifSender.sendNotification(payload);
		if (notifRespJson.isPresent()) {
			return parseSentNotificationStatusToCheckIfItSucceeded(notifRespJson.orElseThrow());
		}
		System.out.println("3DNotification send response is empty");
		return false;
	}

	// This 3DNotif service needs registration of string/nls-key before calling it
	// the first time.
	public void sendNotification(final NotifMsg msg, final String mfgTitle, final String userId) {
		// Throws when the registry has no notifications URL; otherwise "/api/notify" is appended
		// to that base URL.
		var urlPrefix = serviceURLRegistry.getBaseURL(Service.NOTIFICATIONS).map(notif -> notif + "/api/notify")
				.orElseThrow();
		final NotificationSender sender;
		// A cloud tenant that is not simulated sends through the JMS connection factory; every
		// other case sends directly to the URL.
		if (tenantWithEnv.isCloudAndNotSimulated()) {
			sender = NotificationSender.create4OnCloud(connectionFactory, urlPrefix, 10000);
		} else {
			sender = NotificationSender.create4OnPremise(urlPrefix, 10000, 10000);
		}
		var notifJson = createUINotificationJson(msg, mfgTitle, userId);
		// On failure the registration is sent and the notification is resent once; the results of
		// both are ignored, so a second failure is not reported to the caller.
		if (!sendNotification(sender, notifJson)) {
			var registerJson = createDynamicRegistrationJson();
			sendNotification(sender, registerJson);
			sendNotification(sender, notifJson);
		}
	}

}
