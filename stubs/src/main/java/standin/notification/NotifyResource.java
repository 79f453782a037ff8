// Stand-in for the notification server: registration items store an app's notification ids; a UI item is accepted (statusCode 0) only when its id is registered.
package standin.notification;

import com.lanvebex.restWebServicesBase.JsonbService;
import com.lanvebex.restWebServicesBase.dto.NotificationReqDTO;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

@Path("api/notify")
public class NotifyResource {
	private static final Logger LOGGER = Logger.getLogger("standin.notification");
	private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String notify(String body) {
		var jsonb = new JsonbService().getJsonb();
		var request = jsonb.fromJson(body, NotificationReqDTO.class);
		return jsonb.toJson(request.items.stream().map(NotifyResource::handle).toList());
	}

	private static Map<String, Object> handle(NotificationReqDTO.Item item) {
		if ("PUSH_NOTIFICATIONID".equals(item.type)) {
			item.notifications.forEach(id -> REGISTERED.add(item.appID + "/" + id));
			return Map.of("statusCode", 0);
		}
		if ("NOTIF_UI".equals(item.type) && REGISTERED.contains(item.service.appID + "/" + item.service.notificationID)) {
			LOGGER.info("notification accepted for %s: %s %s".formatted(item.usersTarget, item.message.nls.msg,
					item.message.nls.data));
			return Map.of("statusCode", 0);
		}
		return Map.of("statusCode", 1, "message", "notification id not registered");
	}
}
