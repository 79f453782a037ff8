// Stand-in for the platform library restWebServicesBase.auth.oba: the on-behalf persistency that a job needs.
package com.lanvebex.restWebServicesBase.auth.oba;

public interface IOnBehalfPersistency {
}
