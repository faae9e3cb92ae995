;; Tests the safeguard API handlers for MCP tool events and for pull-request results, each on a
;; fresh in-memory database from system-with-data. The MCP test inserts event rows and reads both
;; the summary and a paged outcome list as ada, who is user 1. The PR test inserts analyses rows
;; and writes JSON result files under a temp directory at 1/1, then reads insights, outcomes and
;; CSV rows for project 1. Every handler call is read through its :body, except outcome-pr->csv,
;; whose rows are compared directly.
(ns ixravan.features.api.safeguards-test
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is testing]]
            [ixravan.analysis.paths :as paths]
            [ixravan.features.api.safeguards.mcp :as mcp]
            [ixravan.features.api.safeguards.pr :as pr]
            [ixravan.test-support :refer [ada db system-with-data temp-dir]]))

;; Builds an events row dated 2026-12-<day> at 10:00, with the payload stored as a JSON string; day
;; must be two digits, as in "05".
(defn- event [user-id event-type data day]
  {:user-id user-id :event-type event-type :event-data (json/generate-string data)
   :created-at (str "2026-12-" day " 10:00:00")})

(deftest mcp-insights-and-outcomes
  (let [system (system-with-data "results")]
    ;; Events 1 to 6 belong to ada and event 7 to user 2, so every expected count comes from ada's
    ;; rows alone.
    (jdbc/insert-multi! (db system) :events
                        [(event 1 "mcp-code-health-score" {:score 9 :file-hash "a"} "01")
                         ;; File a falls from 9 to 7, which the testing label counts as a first
                         ;; drop; this and the degraded change-set event make up the two prevented
                         ;; degradations.
                         (event 1 "mcp-code-health-review" {:score 7 :file-hash "a"} "02")
                         (event 1 "mcp-code-health-score" {:score 5 :file-hash "b"} "03")
                         ;; File b rises from 5 to 8, the one uplift: the average score is 8 − 5 =
                         ;; 3.0 and the percent is 3 / 5 × 100 = 60.0.
                         (event 1 "mcp-code-health-score" {:score 8 :file-hash "b" :version "MCP-1.2"} "04")
                         (event 1 "mcp-analyze-change-set" {:verdicts {:degraded 2}} "05")
                         ;; This type appears in no tool entry, and 5 checks means it is not
                         ;; counted: ada has 6 events, minus this one.
                         (event 1 "mcp-other" {} "06")
                         ;; Absent from ada's checks and outcomes, since it belongs to user 2.
                         (event 2 "mcp-code-health-score" {:score 1 :file-hash "c"} "07")])
    (testing "a first drop per file and a degraded verdict count as prevented; a rise as an uplift"
      (is (= {:number-of-safeguard-checks 5
              :number-of-uplifts 1
              :number-of-degradations-prevented 2
              :uplift-average-score 3.0
              :uplift-average-percent 60.0
              :most-used-tools [{:tool "code-health-score" :count 3}
                                {:tool "code-health-review" :count 1}
                                {:tool "analyze-change-set" :count 1}]}
             (-> (mcp/mcp-insights system ada) :body :summary))))
    ;; Five outcomes at page-size 2 give max-pages 3 (5 / 2 rounded up), and page 2 holds the third
    ;; and fourth events, both for file b.
    (let [{:keys [page max-pages outcomes]} (:body (mcp/mcp-outcomes system ada {:page 2 :page-size 2}))]
      (is (= [2 3] [page max-pages]))
      ;; The mcp- prefix is gone from the event type, the score is moved out of the properties, and
      ;; the version "MCP-1.2" comes back as "1.2".
      (is (= [{:event-type "code-health-score" :score 5 :event-properties {:file-hash "b"}}
              {:event-type "code-health-score" :score 8 :event-properties {:file-hash "b" :version "1.2"}}]
             ;; Timestamps are dropped before comparing, so their format is not fixed by this test.
             (map #(dissoc % :timestamp) outcomes))))))

(defn- write-result [dir file-name data]
  (let [file (io/file dir "1" "1" file-name)]
    (io/make-parents file)
    (spit file (json/generate-string data))))

;; The repo is always "payments"; detected, ignored and suppressed become the negative, ignored and
;; suppressed finding totals.
(defn- pr-stat [id date authors detected ignored suppressed]
  {:external-review-id id :last-pr-analysis-date date :repo "payments" :authors authors
   :total-negative-findings detected :ignored-findings ignored :suppressed-findings suppressed})

(deftest pr-insights-outcomes-and-csv
  (let [dir (temp-dir)
        system (system-with-data dir)
        range {:project-id 1 :from "2026-11-30" :to "2026-12-31"}]
    ;; Analysis 1 succeeds and analysis 2 fails, and meta reports 1.
    (jdbc/insert-multi! (db system) :analyses [{:project-id 1 :status "success"} {:project-id 1 :status "failed"}])
    ;; October lies wholly before the range, so its 5 analyses and 5 findings stay out of the sums.
    (write-result dir paths/delta-trend-results-json
                  [{:date "2026-10" :summary {:total-delta-analyses 5 :total-negative-findings 5}}
                   {:date "2026-11" :summary {:total-delta-analyses 4 :total-negative-findings 10
                                              :total-ignored-findings 3 :total-suppressed-findings 2}}
                   {:date "2026-12" :summary {:total-delta-analyses 2 :total-negative-findings 1}}])
    (write-result dir paths/delta-detailed-pr-statistics-result-json
                  [(pr-stat "PR-7" "2026-12-10T08:00:00Z" ["ada" "bob"] 4 1 1)
                   (pr-stat "PR-8" "2026-12-11T08:00:00Z" ["ada"] 0 0 0)
                   (pr-stat "PR-9" "2026-12-12T08:00:00Z" [] 2 0 0)
                   (pr-stat "PR-6" "2026-11-29T08:00:00Z" ["bob"] 3 0 0)])
    (testing "the months that overlap the range are added up"
      (let [{:keys [meta summary interpretation monthly-trends]} (:body (pr/insights system range))]
        (is (= 1 (:analysis-id meta)))
        ;; November plus December give 4 + 2 = 6 analyses and 10 + 1 = 11 findings; fixed 6 = 11 −
        ;; 3 ignored − 2 suppressed.
        (is (= {:total-pr-analyses 6 :findings-detected 11 :findings-fixed 6 :findings-ignored 3 :findings-suppressed 2}
               summary))
        (is (= {:net-change 3 :status :degrading} interpretation))
        ;; November (10 detected, 5 fixed) is degrading and December (1 detected, 1 fixed) is
        ;; stable.
        (is (= [:degrading :stable] (map (comp :status :interpretation) monthly-trends)))))
    (testing "PRs with authors analysed in the range"
      ;; PR-7's fixed 2 = 4 − 1 − 1. PR-9 is left out because it has no authors, and PR-6 because
      ;; its Nov 29 date falls before the range.
      (is (= [["PR-7" {:findings-detected 4 :findings-fixed 2 :findings-ignored 1 :findings-suppressed 1} :unresolved]
              ["PR-8" {:findings-detected 0 :findings-fixed 0 :findings-ignored 0 :findings-suppressed 0} :no-issues]]
             (map (juxt :pr-id :statistics (comp :status :interpretation))
                  (-> (pr/outcomes system range) :body :outcomes)))))
    ;; The CSV takes no date range, so PR-6 appears with fixed 3 − 0 − 0 = 3, while authorless PR-9
    ;; is still absent; authors are joined by ";".
    (is (= [["Pull Request" "Date" "Detected" "Fixed" "Ignored" "Suppressed" "Authors"]
            ["PR-7" "2026-12-10T08:00:00Z" 4 2 1 1 "ada;bob"]
            ["PR-8" "2026-12-11T08:00:00Z" 0 0 0 0 "ada"]
            ["PR-6" "2026-11-29T08:00:00Z" 3 3 0 0 "bob"]]
           (pr/outcome-pr->csv system 1 1)))
    ;; Project 2 has no analyses rows, so the summary is all zeros and the outcomes list is empty.
    (testing "a project without a successful analysis"
      (is (= {:total-pr-analyses 0 :findings-detected 0 :findings-fixed 0 :findings-ignored 0 :findings-suppressed 0}
             (-> (pr/insights system {:project-id 2}) :body :summary)))
      (is (empty? (-> (pr/outcomes system {:project-id 2}) :body :outcomes))))))
