package org.zenrilix.reader;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.zenrilix.notices.CampusNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.portal.CampusPortalParser;

/**
 * Syncs one portal page into the profile's store: the list (or a getmore.jsp page), then each
 * notice's detail through PortalBatchDownloader. One sync runs at a time, under SyncGate.
 */
final class CampusSyncEngine {
    private static final int MAX_PAGE = 5_242_880;

    enum Status { SUCCESS, PARTIAL, BUSY, NO_PROFILE, TUNNEL_REQUIRED, PORTAL_LOGIN_REQUIRED,
            ACCOUNT_CHANGED, CANCELLED, NETWORK_ERROR, PARSE_ERROR }

    static final class Result {
        final String profile;
        final Status status;
        final int saved, newCount, failed;
        final List<NoticeKey> insertedKeys;
        /** The page to load next: the following page after a clean batch, else the same page again. */
        final CampusPortalParser.MoreRequest nextPage;

        Result(String profile, Status status, int saved, int newCount, int failed,
               List<NoticeKey> insertedKeys, CampusPortalParser.MoreRequest nextPage) {
            this.profile = profile;
            this.status = status;
            this.saved = saved;
            this.newCount = newCount;
            this.failed = failed;
            this.insertedKeys = Collections.unmodifiableList(new ArrayList<>(insertedKeys));
            this.nextPage = nextPage;
        }
    }

    private CampusSyncEngine() {}

    /** The reader profile of the signed-in portal account, or "" when there is none. */
    static String currentProfile() {
        return PortalAccess.currentProfile();
    }

    static Result syncPage(Context context, String profile, CampusPortalParser.MoreRequest page,
                           boolean background, BooleanSupplier cancelled) {
        return syncPage(context, profile, page, background, cancelled, (index, total) -> { });
    }

    /** page null means the first page of the notice list. */
    static Result syncPage(Context context, String profile, CampusPortalParser.MoreRequest page,
                           boolean background, BooleanSupplier cancelled,
                           PortalBatchDownloader.Progress progress) {
        Result result = run(context, profile, page, cancelled, progress);
        new ReaderPreferences(context).recordResult(result);
        NotificationHistory.refresh(context, result, background);
        AiAutoSummaries.enqueueNew(context, profile, result.insertedKeys);
        return result;
    }

    private static Result run(Context context, String profile, CampusPortalParser.MoreRequest page,
                              BooleanSupplier cancelled, PortalBatchDownloader.Progress progress) {
        List<NoticeKey> none = Collections.emptyList();
        if (!NotificationHistory.validProfile(profile))
            return new Result(profile, Status.NO_PROFILE, 0, 0, 0, none, page);
        if (!profile.equals(currentProfile()))
            return new Result(profile, Status.ACCOUNT_CHANGED, 0, 0, 0, none, page);
        SyncGate.Lease lease = SyncGate.tryAcquire(profile);
        if (lease == null) return new Result(profile, Status.BUSY, 0, 0, 0, none, page);
        try (SyncGate.Lease held = lease;
             CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
            if (cancelled.getAsBoolean()) return new Result(profile, Status.CANCELLED, 0, 0, 0, none, page);
            if (!PortalAccess.isReady(context)) PortalAccess.probe(context);
            if (!PortalAccess.isReady(context)) {
                return new Result(profile, cancelled.getAsBoolean() ? Status.CANCELLED : Status.TUNNEL_REQUIRED,
                        0, 0, 0, none, page);
            }
            CampusPortalParser parser = new CampusPortalParser();
            CampusPortalParser.Page fetched;
            try {
                if (page == null) {
                    ReaderHttp.Response response = ReaderHttp.get(PortalAccess.noticeListUrl(), MAX_PAGE, true, cancelled);
                    fetched = parser.parseList(response.url, response.status, response.text());
                } else {
                    ReaderHttp.Response response = ReaderHttp.get(page.url(), MAX_PAGE, true, cancelled);
                    fetched = parser.parseMore(response.url, response.status, response.text(), page);
                }
            } catch (CampusPortalParser.ParseException failure) {
                if (failure.failure == CampusPortalParser.Failure.REAUTH_REQUIRED) {
                    store.setConnectionState(CampusPortalParser.SOURCE, CampusNoticeStore.ConnectionState.REAUTH_REQUIRED);
                    return new Result(profile, Status.PORTAL_LOGIN_REQUIRED, 0, 0, 0, none, page);
                }
                boolean network = failure.failure == CampusPortalParser.Failure.ACCESS_DENIED
                        || failure.failure == CampusPortalParser.Failure.HTTP_ERROR;
                return new Result(profile, network ? Status.NETWORK_ERROR : Status.PARSE_ERROR, 0, 0, 0, none, page);
            } catch (IOException failure) {
                return new Result(profile, cancelled.getAsBoolean() ? Status.CANCELLED : Status.NETWORK_ERROR,
                        0, 0, 0, none, page);
            }
            store.setConnectionState(CampusPortalParser.SOURCE, CampusNoticeStore.ConnectionState.AVAILABLE);

            List<NoticeKey> inserted = new ArrayList<>();
            int[] insertedUnread = new int[1];
            // Download's sink only gets the notice, so the fetcher remembers which ones are metadata only.
            Set<NoticeKey> metadataOnly = new HashSet<>();
            PortalBatchDownloader.Result batch = PortalBatchDownloader.download(fetched.notices,
                    () -> cancelled.getAsBoolean() ? PortalBatchDownloader.State.TUNNEL_DISCONNECTED : state(context, profile),
                    summary -> {
                        NoticeRefreshPlan.Content content = NoticeRefreshPlan.resolve(store.find(summary.key),
                                new CampusNotice(summary.key, summary.title, summary.publishedAtMillis, "",
                                        summary.originalUrl, Collections.emptyList(), Collections.emptyList()),
                                () -> {
                                    ReaderHttp.Response response = ReaderHttp.get(summary.originalUrl, MAX_PAGE, true, cancelled);
                                    return parser.parseDetail(response.url, response.status, response.text()).notice;
                                });
                        if (content.metadataOnly) metadataOnly.add(content.notice.key);
                        return content.notice;
                    },
                    notice -> {
                        List<CampusNotice> one = Collections.singletonList(notice);
                        CampusNoticeStore.UpsertResult upserted = metadataOnly.remove(notice.key)
                                ? store.upsertMetadata(one, System.currentTimeMillis())
                                : store.upsert(one, System.currentTimeMillis());
                        inserted.addAll(upserted.insertedKeys);
                        insertedUnread[0] += upserted.insertedUnreadCount;
                    },
                    progress);
            Status status;
            switch (batch.stop) {
                case COMPLETE:
                    status = batch.failed == 0 ? Status.SUCCESS : Status.PARTIAL;
                    break;
                case PORTAL_LOGIN_REQUIRED:
                    store.setConnectionState(CampusPortalParser.SOURCE, CampusNoticeStore.ConnectionState.REAUTH_REQUIRED);
                    status = Status.PORTAL_LOGIN_REQUIRED;
                    break;
                case ACCOUNT_CHANGED:
                    status = Status.ACCOUNT_CHANGED;
                    break;
                default:
                    status = cancelled.getAsBoolean() ? Status.CANCELLED : Status.TUNNEL_REQUIRED;
                    break;
            }
            return new Result(profile, status, batch.saved, insertedUnread[0], batch.failed, inserted,
                    batch.mayAdvance() ? fetched.next : page);
        }
    }

    /** As the reader screen sees it: another account, no route, or ready. */
    private static PortalBatchDownloader.State state(Context context, String profile) {
        String account = PortalAccess.account(context);
        if (!account.trim().isEmpty() && !profile.equals(MediaSafety.readerProfile(account)))
            return PortalBatchDownloader.State.ACCOUNT_CHANGED;
        return account.trim().isEmpty() || !PortalAccess.isReady(context)
                ? PortalBatchDownloader.State.TUNNEL_DISCONNECTED : PortalBatchDownloader.State.READY;
    }
}
