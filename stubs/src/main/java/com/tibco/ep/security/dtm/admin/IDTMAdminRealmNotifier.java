// Stand-in for the node's interface of those told that the administration realm changed.
package com.tibco.ep.security.dtm.admin;

/** Told when the node's administration realm changes. */
public interface IDTMAdminRealmNotifier {

    /** The administration realm changed. */
    void notifyRealmChanges();
}
