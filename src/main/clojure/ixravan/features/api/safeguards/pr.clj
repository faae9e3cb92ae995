;; Serves PR safeguard insights, paginated per-PR outcomes and a CSV export, all built from JSON
;; result files of one analysis. Insights load monthly trend buckets, keep the buckets that overlap
;; the requested range, add up their counters and classify the totals. Outcomes load per-PR
;; records, keep those with authors and an analysis date in the range, and reshape each one into
;; statistics plus a status. When no from or to is given, both endpoints fall back to one month
;; before now and now. Insights return a zeroed response and outcomes an empty page when the
;; project has no successful analysis.
(ns ^{:doc "Project-scoped PR safeguards insights and outcomes."} ixravan.features.api.safeguards.pr
  (:require [clojure.string :as str]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.components.analysis :as analysis]
            [ixravan.features.util.api :as api-utils]
            [ixravan.util.date :as date-utils]
            [ixravan.analysis.paths :as paths]
            [ixravan.util.json :as json]
            [ixravan.delta.statistics.trends :as trends]
            [clj-time.core :as t]
            [evolutionary-metrics.trends.dates :as dates]))

(defn- trend-in-date-range?
  "Returns true when the monthly trend bucket overlaps the [from-date, to-date] range.
   Trends are stored at month granularity (e.g. '2026-2'), so we include a month
   if any part of it falls within the requested range."
  [{:keys [date]} from-date to-date]
  ;; A bucket with no date gives nil, and filter treats nil as false, so it is dropped. A date that
  ;; yy-mm->date cannot turn into a month is dropped the same way.
  (when date
    (when-let [trend-month-start (trends/yy-mm->date date)]
      (let [trend-month-end (t/last-day-of-the-month trend-month-start)]
        ;; Both ends are inclusive, so a month that touches the range by only one day is still
        ;; kept.
        (and (not (t/after? trend-month-start to-date))
             (not (t/before? trend-month-end from-date)))))))

;; The status is :no-issues when nothing negative was found, :stable when findings exist but none
;; were ignored, and :degrading otherwise. The :or defaults apply only to missing keys, and
;; net-change is just the ignored count.
(defn- interpret-trend
  [{:keys [total-negative-findings total-ignored-findings] :or {total-negative-findings 0
                                                                total-ignored-findings 0}}]
  {:net-change total-ignored-findings
   :status (cond (zero? total-negative-findings) :no-issues
                 (zero? total-ignored-findings) :stable
                 :else :degrading)})

;; Adds up each counter over the buckets' :summary maps, with missing keys counted as 0. An empty
;; trend list therefore gives a map of zeros rather than nils.
(defn- summarize-trends
  [trends]
  (let [summaries (map :summary trends)
        sum-field (fn [field]
                    (reduce + 0 (map #(get % field 0) summaries)))]
    {:total-delta-analyses (sum-field :total-delta-analyses)
     :total-detected-violations (sum-field :total-detected-violations)
     :total-detected-violations-fixed (sum-field :total-detected-violations-fixed)
     :total-violations-ignored (sum-field :total-violations-ignored)
     :total-negative-findings (sum-field :total-negative-findings)
     :total-ignored-findings (sum-field :total-ignored-findings)
     :total-suppressed-findings (sum-field :total-suppressed-findings)}))

;; Fixed is derived rather than read, e.g. 10 detected, 3 ignored and 2 suppressed give 5 fixed.
;; Each monthly entry keeps its raw summary and gets its own interpret-trend status.
(defn- pr-trends->insights
  [trends meta-info]
  (let [summary (summarize-trends trends)
        interpretation (interpret-trend summary)
        detected (:total-negative-findings summary)
        ignored (:total-ignored-findings summary)
        suppressed (:total-suppressed-findings summary)
        fixed (-> detected (- ignored) (- suppressed))]
    {:meta meta-info
     :summary {:total-pr-analyses (:total-delta-analyses summary)
               :findings-detected detected
               :findings-fixed fixed
               :findings-ignored ignored
               :findings-suppressed suppressed}
     :interpretation interpretation
     :monthly-trends (mapv (fn [{:keys [date summary]}]
                             {:month date
                              :statistics summary
                              :interpretation (interpret-trend summary)})
                           trends)}))

;; PR Outcomes

(defn- pr-stat-to-outcome [{:keys [external-review-id last-pr-analysis-date repo
                                   authors total-negative-findings
                                   ignored-findings
                                   suppressed-findings]}]
  ;; Uses the same fixed arithmetic as the insights. The status names differ, though: :resolved and
  ;; :unresolved take the place of :stable and :degrading.
  (let [detected total-negative-findings
        ignored ignored-findings
        suppressed suppressed-findings
        fixed (-> detected (- ignored) (- suppressed))]
    {:pr-id external-review-id
     :analysis-date last-pr-analysis-date
     :repository repo
     :authors authors
     :statistics {:findings-detected detected
                  :findings-fixed fixed
                  :findings-ignored ignored
                  :findings-suppressed suppressed}
     :interpretation {:net-change ignored
                      :status (cond (zero? detected) :no-issues
                                    (zero? ignored) :resolved
                                    :else :unresolved)}}))

;; Compares only the first 10 characters of the timestamp with the bounds as plain strings,
;; inclusive at both ends. This gives date order only when both sides use the same zero-padded
;; year-month-day layout.
(defn- pr-in-date-range?
  [{:keys [last-pr-analysis-date]} from-str to-str]
  (when last-pr-analysis-date
    (try
      (let [pr-date-str (subs last-pr-analysis-date 0 10)]
        (and (>= (compare pr-date-str from-str) 0)
             (<= (compare pr-date-str to-str) 0)))
      ;; subs throws on a value shorter than 10 characters, and compare throws on a non-string.
      ;; Both are caught here, so a PR with a malformed date is left out instead of failing the
      ;; request.
      (catch Exception _
        false))))

;; ---------------------------------------------------------------------------
;; Insights helper functions
;; ---------------------------------------------------------------------------

;; A response with a zero summary and no monthly trends.
(defn- empty-insights-response
  [meta-info]
  {:meta meta-info
   :summary {:total-pr-analyses 0
             :findings-detected 0
             :findings-fixed 0
             :findings-ignored 0
             :findings-suppressed 0}
   :interpretation {:net-change 0 :status :no-issues}
   :monthly-trends []})

;; Loads the PR trend results of the given analysis and produces insights for the date range.
(defn- insights-from-analysis
  [{:keys [analysis-component project-id analysis-id from-date to-date meta-info]}]
  ;; path-fn maps a result file name to its location under this analysis's local result directory.
  (let [path-fn (analysis/local-analysis-result-path analysis-component project-id analysis-id)
        trends-file (path-fn paths/delta-trend-results-json)
        data (json/read-when-exists trends-file)
        trends (if (seq data) data [])
        filtered-trends (filter #(trend-in-date-range? % from-date to-date) trends)]
    (pr-trends->insights filtered-trends meta-info)))

;; PR safeguards insights for the project, based on its latest successful analysis.
(defn insights
  [system {:keys [project-id from to]}]
  ;; generated-at is read once, so the default range end and the generated-at value in meta are the
  ;; same instant. The bounds stay strings for the response and are parsed to dates only for
  ;; comparing buckets.
  (let [generated-at (t/now)
        from-date-str (date-utils/get-date-string from (t/minus generated-at (t/months 1)))
        to-date-str (date-utils/get-date-string to generated-at)
        from-date (dates/string->date from-date-str)
        to-date (dates/string->date to-date-str)
        analysis-component (api-core/api-analyses system)
        latest-analysis (analysis/latest-successful-analysis analysis-component project-id)
        meta-info {:project-id project-id
                   :from from-date-str
                   :to to-date-str
                   :generated-at generated-at}
        response (if latest-analysis
                   ;; The analysis id is added to meta only in this branch, so an empty response
                   ;; carries no analysis id.
                   (insights-from-analysis {:analysis-component analysis-component
                                            :project-id project-id
                                            :analysis-id (:id latest-analysis)
                                            :from-date from-date
                                            :to-date to-date
                                            :meta-info (assoc meta-info :analysis-id (:id latest-analysis))})
                   (empty-insights-response meta-info))]
    (api-utils/ok response)))

;; Reads the PR statistics of the given analysis, keeping only PRs that have authors.
(defn- get-pr-stats
  [analysis-component project-id analysis-id]
  (let [path-fn (analysis/local-analysis-result-path analysis-component project-id analysis-id)
        pr-stats-file (path-fn paths/delta-detailed-pr-statistics-result-json)
        data (json/read-when-exists pr-stats-file)
        pr-stats (if (seq data) data [])]
    ;; Records with nil or empty :authors are dropped here, so they are missing from both the
    ;; outcomes and the CSV.
    (filter #(not-empty (:authors %)) pr-stats)))

;; Loads the PR statistics of the given analysis and produces outcomes for the date range.
(defn- outcomes-from-analysis
  [{:keys [analysis-component project-id analysis-id from-date-str to-date-str]}]
  ;; The bound strings go to pr-in-date-range? unparsed, so a bound written in another format
  ;; changes which PRs match.
  (let [pr-stats (get-pr-stats analysis-component project-id analysis-id)
        filtered-prs (filter #(pr-in-date-range? % from-date-str to-date-str) pr-stats)]
    (mapv pr-stat-to-outcome filtered-prs)))

;; Paginated per-PR outcomes for the project within the given date range.
(defn outcomes
  [system {:keys [project-id from to page page-size]}]
  ;; Unlike insights, this calls t/now separately for each default, and it never parses the bounds.
  (let [from-date-str (date-utils/get-date-string from (t/minus (t/now) (t/months 1)))
        to-date-str (date-utils/get-date-string to (t/now))
        analysis-component (api-core/api-analyses system)
        latest-analysis (analysis/latest-successful-analysis analysis-component project-id)
        results (if latest-analysis
                  (outcomes-from-analysis {:analysis-component analysis-component
                                           :project-id project-id
                                           :analysis-id (:id latest-analysis)
                                           :from-date-str from-date-str
                                           :to-date-str to-date-str})
                  [])]
    ;; The outcomes are already in their final shape, so identity passes each page element through
    ;; unchanged.
    (api-utils/paginated-list-result results {:page page
                                              :page-limit page-size
                                              :list-kw :outcomes
                                              :processing-fn identity})))

;; CSV rows (header first) of the PR outcomes in the given analysis.
(defn outcome-pr->csv
  [system project-id analysis-id]
  ;; The export uses the analysis id it is given rather than the latest one, and it applies no date
  ;; filter. Every PR with authors is exported.
  (let [header ["Pull Request" "Date" "Detected" "Fixed" "Ignored" "Suppressed" "Authors"]
        analysis-component (api-core/api-analyses system)
        pr-stats (get-pr-stats analysis-component project-id analysis-id)]
    ;; Returns a lazy sequence whose first row is the header. Each later row follows the header's
    ;; column order.
    (concat [header]
            (map (fn [{:keys [external-review-id last-pr-analysis-date
                              total-negative-findings ignored-findings
                              suppressed-findings authors]}]
                   (let [detected total-negative-findings
                         ignored ignored-findings
                         suppressed suppressed-findings
                         fixed (-> detected (- ignored) (- suppressed))]
                     [external-review-id last-pr-analysis-date
                      detected fixed ignored suppressed
                      ;; All authors go into a single cell, separated by semicolons.
                      (str/join ";" authors)]))
                 pr-stats))))
