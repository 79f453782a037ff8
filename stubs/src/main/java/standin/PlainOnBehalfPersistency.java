// Stand-in for the host's on-behalf persistency, found by OBAPersistencyFactory through ServiceLoader; it holds nothing.
package standin;

import com.lanvebex.restWebServicesBase.auth.oba.IOnBehalfPersistency;

public class PlainOnBehalfPersistency implements IOnBehalfPersistency {
}
