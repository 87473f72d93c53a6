/*
 * Fetches the detail of each summary in turn and reads the session state before every fetch and
 * after every outcome. A notice fetched while the session changed is therefore never saved. The
 * Result counts saves and failures, and its stop reason tells the caller why the loop ended.
 */
package org.zenrilix.reader;

import java.io.IOException;
import java.util.List;

import org.zenrilix.notices.CampusNotice;
import org.zenrilix.portal.CampusPortalParser;

/** Downloads notice details one after another, stopping as soon as the session leaves READY. */
final class PortalBatchDownloader {
    enum State { READY, TUNNEL_DISCONNECTED, ACCOUNT_CHANGED }
    interface Session { State state(); }
    interface Fetcher { CampusNotice fetch(CampusPortalParser.Summary summary)
            throws IOException, CampusPortalParser.ParseException; }
    interface Sink { void save(CampusNotice notice); }
    interface Progress { void started(int index, int total); }

    enum Stop { COMPLETE, PORTAL_LOGIN_REQUIRED, TUNNEL_DISCONNECTED, ACCOUNT_CHANGED }
    static final class Result {
        final int saved; final int failed; final Stop stop;
        Result(int saved, int failed, Stop stop) { this.saved = saved; this.failed = failed; this.stop = stop; }
        /**
         * Only a full run with no failures may advance, e.g. saved 9, failed 1, COMPLETE is false.
         */
        boolean mayAdvance() { return stop == Stop.COMPLETE && failed == 0; }
    }

    /**
     * A notice whose key differs from its summary counts as failed. A reauthentication parse error
     * stops at once with that failure counted, while other parse and I/O errors are counted and
     * the loop continues. An empty batch still checks the state once.
     */
    static Result download(List<CampusPortalParser.Summary> batch, Session session, Fetcher fetcher,
                           Sink sink, Progress progress) {
        int saved = 0, failed = 0;
        for (int index = 0; index < batch.size(); index++) {
            State state = session.state();
            if (state != State.READY) return stopped(saved, failed, state);
            CampusPortalParser.Summary target = batch.get(index);
            progress.started(index + 1, batch.size());
            try {
                CampusNotice notice = fetcher.fetch(target);
                State after = session.state();
                if (after != State.READY) return stopped(saved, failed, after);
                if (target.key.equals(notice.key)) {
                    sink.save(notice);
                    saved++;
                } else {
                    failed++;
                }
            } catch (CampusPortalParser.ParseException error) {
                State after = session.state();
                if (after != State.READY) return stopped(saved, failed, after);
                failed++;
                if (error.failure == CampusPortalParser.Failure.REAUTH_REQUIRED)
                    return new Result(saved, failed, Stop.PORTAL_LOGIN_REQUIRED);
            } catch (IOException error) {
                State after = session.state();
                if (after != State.READY) return stopped(saved, failed, after);
                failed++;
            }
        }
        State terminal = session.state();
        return terminal == State.READY ? new Result(saved, failed, Stop.COMPLETE) : stopped(saved, failed, terminal);
    }

    /**
     * ACCOUNT_CHANGED maps to itself; any other non-READY state reports TUNNEL_DISCONNECTED.
     */
    private static Result stopped(int saved, int failed, State state) {
        return new Result(saved, failed, state == State.ACCOUNT_CHANGED ? Stop.ACCOUNT_CHANGED : Stop.TUNNEL_DISCONNECTED);
    }
}
