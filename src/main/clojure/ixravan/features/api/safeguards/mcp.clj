;; Serves two user-scoped API responses built from stored MCP events: an insights summary and a
;; paginated list of outcomes. Both resolve the authenticated user, fetch that user's events whose
;; type starts with "mcp-", and keep only the five safeguard tool types. Insights group events
;; carrying both a score and a file hash by file, then derive score uplifts, prevented degradations
;; and per-tool usage counts. Outcomes turn each safeguard event into a flattened record, and the
;; shared API util does the paging.
(ns ^{:doc "User-scoped MCP safeguards insights and outcomes."} ixravan.features.api.safeguards.mcp
  (:require [clojure.string :as str]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.components.auth :as auth]
            [ixravan.features.event-tracking.events-db :as events-db]
            [ixravan.features.util.api :as api-utils])
  (:import [java.time Instant LocalDate ZoneOffset]
           [java.util Date]))

(def ^:private mcp-event-prefix "mcp-")

(def ^:private safeguard-event-types
  #{"mcp-pre-commit-code-health-safeguard"
    "mcp-code-health-score"
    "mcp-code-health-review"
    "mcp-code-health-auto-refactor"
    "mcp-analyze-change-set"})

(defn- safeguard-event?
  [{:keys [event_type]}]
  (contains? safeguard-event-types event_type))

(defn- review-event?
  [{:keys [event_type event_data]}]
  ;; The event type is rewrapped in a map because safeguard-event? destructures its argument.
  (and (safeguard-event? {:event_type event_type})
       ;; Only events with both a score and a file hash can form per-file score histories, so
       ;; events lacking either are excluded from uplift and review-based degradation counts.
       (some? (:score event_data))
       (some? (:file-hash event_data))))

(defn- created-at->local-date
  [created-at]
  (cond
    (nil? created-at) nil
    (instance? LocalDate created-at) created-at
    (instance? Instant created-at) (.toLocalDate (.atZone ^Instant created-at ZoneOffset/UTC))
    (instance? Date created-at) (.toLocalDate (.atZone (.toInstant ^Date created-at) ZoneOffset/UTC))
    :else
    (try
      (LocalDate/parse (subs (str created-at) 0 10))
      (catch Exception _
        nil))))

(defn- file-uplift-stat
  [events]
  ;; Sorting before keep makes the scores chronological, and events without a score are dropped.
  ;; Example: scores 7,5,6,8 give min 5, last 8, uplift 3 and two transitions (5→6 and 6→8). Uplift
  ;; uses the overall minimum, so 5,8,4 gives uplift 0.
  (let [scores (keep #(get-in % [:event_data :score])
                     (sort-by :created_at events))]
    {:min-score (when (seq scores) (apply min scores))
     :last-score (last scores)
     :uplift (when (seq scores)
               (- (last scores) (apply min scores)))
     :uplift-transitions (count (filter (fn [[prev next]] (< prev next))
                                        (partition 2 1 scores)))}))

(defn- average
  [xs]
  (when (seq xs)
    ;; Starting the sum at 0.0 makes the result a double, and an empty input yields nil rather than
    ;; dividing by zero.
    (/ (reduce + 0.0 xs)
       (count xs))))

(defn- uplift-percents
  [uplifted-stats]
  (for [{:keys [min-score uplift]} uplifted-stats
        :when (and min-score (pos? min-score))]
    (* 100.0 (/ uplift min-score))))

(defn- compute-uplift-stats
  [review-events]
  ;; The total counts rising transitions across every file, but both averages only use files whose
  ;; last score is above their minimum.
  (let [file-stats (->> review-events
                        (group-by #(get-in % [:event_data :file-hash]))
                        (keep (fn [[file-hash events]]
                                (when file-hash
                                  (file-uplift-stat events)))))
        uplifted (filter #(pos? (:uplift %)) file-stats)
        uplifts (map :uplift uplifted)
        uplift-percentages (uplift-percents uplifted)]
    {:total-uplifts (reduce + 0 (map :uplift-transitions file-stats))
     :average-uplift-score (average uplifts)
     :average-uplift-percent (average uplift-percentages)}))

(defn- compute-usage-stats
  [events]
  (let [tools (->> (keep :event_type events)
                   ;; The "mcp-" prefix is removed once from each type, and tools are ordered by
                   ;; descending count.
                   (map #(str/replace-first % mcp-event-prefix "")))
        most-used-tools (->> (frequencies tools)
                             (sort-by val >)
                             (mapv (fn [[tool count]]
                                     {:tool tool
                                      :count count})))]
    {:most-used-tools most-used-tools}))

(defn- degradation-first-two-scores
  [events]
  ;; Only the first two chronological scores per file matter. Example: 9 then 7 is a drop of 2,
  ;; about 22.2 percent. A later drop such as 9,9,6 is not counted.
  (let [scores (->> events
                    (sort-by :created_at)
                    (keep #(get-in % [:event_data :score]))
                    (take 2))]
    (when (and (= 2 (count scores))
               (< (second scores) (first scores)))
      (let [drop (- (first scores) (second scores))
            percent (when (pos? (first scores))
                      ;; The percent is nil when the first score is not positive.
                      (* 100.0 (/ drop (first scores))))]
        {:score drop :percent percent}))))

(def ^:private verdict-degradation-event-types
  #{"mcp-pre-commit-code-health-safeguard"
    "mcp-analyze-change-set"})

(defn- positive-int
  [x]
  (cond
    ;; Numbers are truncated by int. Strings that fail to parse, and any other type, become 0.
    (number? x) (int x)
    (string? x) (try (Integer/parseInt x) (catch Exception _ 0))
    :else 0))

(defn- prevented-by-verdict?
  [{:keys [event_type event_data]}]
  (and (contains? verdict-degradation-event-types event_type)
       ;; A verdict event counts as a prevention when its degraded verdict count is above zero,
       ;; regardless of scores.
       (pos? (positive-int (get-in event_data [:verdicts :degraded])))))

(defn- compute-degradation-stats
  [review-events safeguard-events]
  ;; Each file adds at most one review-based degradation. Verdict events are counted separately, so
  ;; one event can add to both counts.
  (let [degradations (->> review-events
                          (group-by #(get-in % [:event_data :file-hash]))
                          (keep (fn [[file-hash events]]
                                  (when file-hash
                                    (degradation-first-two-scores events)))))
        prevented-from-reviews (count degradations)
        prevented-from-verdicts (count (filter prevented-by-verdict? safeguard-events))]
    {:count (+ prevented-from-reviews
               prevented-from-verdicts)}))

(defn- mcp-events->insights
  [events meta-info]
  (let [safeguard-events (filter safeguard-event? events)
        review-events (filter review-event? events)
        uplift-stats (compute-uplift-stats review-events)
        degradation-count (:count (compute-degradation-stats review-events safeguard-events))
        summary-map (merge {:number-of-safeguard-checks (count safeguard-events)
                            :number-of-uplifts (:total-uplifts uplift-stats)
                            :number-of-degradations-prevented degradation-count
                            :uplift-average-score (:average-uplift-score uplift-stats)
                            :uplift-average-percent (:average-uplift-percent uplift-stats)}
                           ;; The usage stats are merged in, and the summary is put in a sorted map
                           ;; so its keys come out in alphabetical order.
                           (compute-usage-stats safeguard-events))]
    {:meta meta-info
     :summary (into (sorted-map) summary-map)}))

(defn- mcp-event->outcome
  [{:keys [event_type event_data created_at]}]
  (let [score (:score event_data)
        categories (:categories event_data)
        normalized-event-type (str/replace-first event_type mcp-event-prefix "")
        event-properties (cond-> (dissoc event_data :score :categories :category-count)
                           ;; The "MCP-" prefix is removed once from a string version.
                           (string? (:version event_data)) (update :version #(str/replace-first % "MCP-" "")))]
    (cond-> {:event-type normalized-event-type
             :timestamp created_at
             :event-properties event-properties}
      score (assoc :score score)
      categories (assoc :categories categories))))

(defn mcp-insights
  [system request]
  ;; The analytics source is a function, and calling it yields the db spec.
  (let [db-source-fn (api-core/api-analytics-db-source system)
        db-spec (db-source-fn)
        user (auth/user (api-core/api-auth system) request)
        events (events-db/get-events-by-type-prefix-and-user db-spec mcp-event-prefix user)
        meta-info {:generated-at (str (Instant/now))
                   :user-identity (or (:identity user) (:user-id user))}]
    (api-utils/ok (mcp-events->insights events meta-info))))

(defn mcp-outcomes
  [system request {:keys [page page-size]}]
  (let [db-source-fn (api-core/api-analytics-db-source system)
        db-spec (db-source-fn)
        user (auth/user (api-core/api-auth system) request)
        events (events-db/get-events-by-type-prefix-and-user db-spec mcp-event-prefix user)
        safeguard-events (filter safeguard-event? events)]
    ;; The whole filtered list is handed over with mcp-event->outcome as the processing function,
    ;; and the page size is passed as :page-limit.
    (api-utils/paginated-list-result safeguard-events
                                     {:page page
                                      :page-limit page-size
                                      :list-kw :outcomes
                                      :processing-fn mcp-event->outcome})))
