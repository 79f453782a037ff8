// Stand-in for the platform library restWebServicesBase.jmsHelper.mdb: the bean that the cloud requestor is handed; nothing of it is called.
package com.lanvebex.restWebServicesBase.jmsHelper.mdb;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class MessageReplyWaiter {
}
