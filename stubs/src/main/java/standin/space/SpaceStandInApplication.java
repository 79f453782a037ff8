// Stand-in for the space server: publishes its delmodeler resource under /resources/dsmfg/private/V0/invoke.
package standin.space;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.Set;

@ApplicationPath("/resources/dsmfg/private/V0/invoke")
public class SpaceStandInApplication extends Application {
	@Override
	public Set<Class<?>> getClasses() {
		return Set.of(DelModelerResource.class);
	}
}
