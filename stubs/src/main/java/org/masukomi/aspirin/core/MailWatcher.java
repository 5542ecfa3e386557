/* Stand-in for aspirin's old org.masukomi.aspirin.core.MailWatcher (no registry serves this package): the type MailQue.addWatcher takes; the server calls none of its members. */
package org.masukomi.aspirin.core;

public interface MailWatcher {
}
