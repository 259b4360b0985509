/*
 * Contract for starting all project connections and looking them up, either all together or by
 * project id.
 */
package com.dalverix.proxy.context.connection;

import com.google.common.base.Optional;

import java.util.Collection;

public interface ContextConnectionManager {

	void startConnections();

	Collection<ContextConnection> getConnections();

	Optional<ContextConnection> getConnection(String projectId);
}
