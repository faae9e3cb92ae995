;; Tests the delta-result helpers in common on two file results. a.clj is a hotspot whose score
;; fell from 10.0 to 9.0 and which has a warning; b.clj has no old score, sits at 4.0 and has only
;; an info finding.
(ns ixravan.features.delta.result.common-test
  (:require [clojure.test :refer [deftest is testing]]
            [ixravan.features.delta.result.common :as common]))

(def ^:private file-results
  [{:name "a.clj" :score 9.0 :old-score 10.0 :loc 100 :old-loc 100 :hotspot? true
    :findings [{:category "Complex Method" :level "warning" :locations [{:function "f"}]}]
    :directives {:added [{:rules ["r1" "r2"] :fn-name "f"}]}}
   {:name "b.clj" :score 4.0 :loc 300
    :findings [{:category "Large File" :level "info" :locations [{:function "g"} {:function "h"}]}]
    :directives {:removed [{:rules ["r3"] :fn-name "g"}]}}])

(deftest scores-are-weighted-by-lines-of-code
  ;; 9.0 × 100 + 4.0 × 300 = 2100 over 400 lines gives 5.25; only a.clj has an old score, so the
  ;; old value is its 10.0.
  (is (= {:code-health 5.25 :old-code-health 10.0}
         (dissoc (common/compute-scores {:file-results file-results}) :scores))))

(deftest negative-review
  (testing "a warning in a file below the alert level fails the review unless suppressed"
    ;; a.clj's 9.0 is below 9.5 and it has a warning, so the review is negative. A suppression
    ;; matching its name and category clears that. At 8.0 only b.clj is below, and its info finding
    ;; does not fail the review.
    (is (true? (common/compute-negative-review? file-results [] 9.5 nil)))
    (is (false? (common/compute-negative-review? file-results [{:name "a.clj" :category "Complex Method"}] 9.5 nil)))
    (is (false? (common/compute-negative-review? file-results [] 8.0 nil))))
  (testing "with quality gates only the failed gates count"
    ;; With gates enabled, the gate result decides: a failed code-health gate fails even at alert
    ;; level 0, and an empty fail list passes even at 9.5.
    (let [gated (assoc-in file-results [0 :enabled-gates] ["code-health"])]
      (is (true? (common/compute-negative-review? gated [] 0 {:fail ["code-health"]})))
      (is (false? (common/compute-negative-review? gated [] 9.5 {:fail []}))))))

(deftest directives-findings-and-hotspots
  ;; Rules are joined with "; ", and the entries are grouped by file name under :added or :removed.
  (is (= {:added [{:name "a.clj" :directives [{:rules "r1; r2" :fn-name "f"}]}]
          :removed [{:name "b.clj" :directives [{:rules "r3" :fn-name "g"}]}]}
         (common/directives file-results)))
  ;; Gives "f" for a.clj's single location and nil for b.clj's two locations.
  (is (= ["f" nil] (map #(common/finding-function (-> % :findings first :locations)) file-results)))
  ;; Only a.clj is marked as a hotspot.
  (is (= 1 (common/affected-hotspots file-results))))
