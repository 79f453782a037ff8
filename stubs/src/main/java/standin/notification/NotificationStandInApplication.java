// Stand-in for the notification server: publishes its notify resource under /3dnotification.
package standin.notification;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.Set;

@ApplicationPath("/3dnotification")
public class NotificationStandInApplication extends Application {
	@Override
	public Set<Class<?>> getClasses() {
		return Set.of(NotifyResource.class);
	}
}
