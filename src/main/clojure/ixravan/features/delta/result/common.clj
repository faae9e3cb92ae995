;; Turns per-file delta results into display-ready data for UI and pull-request views. It groups
;; added and removed directives by file, computes old and new code health weighted by lines of
;; code, decides whether a review fails, and counts hotspots. The functions share no state and can
;; be called in any order.
(ns ^{:doc "Shared utilities for delta result presentation across UI and PR integrations"} ixravan.features.delta.result.common
  (:require [clojure.string :as str]
            [ixravan.delta.delta-result :as result]))

(defn map-directives
  "Transform directive entries to display format with rules joined as string"
  [directives]
  ;; Rules ["a" "b"] become the string "a; b".
  (map (fn [{:keys [rules fn-name]}]
         {:rules (str/join "; " rules)
          :fn-name fn-name}) directives))

(defn directives
  "Extract and format directives from file-results into added/removed groups"
  [file-results]
  (reduce (fn [acc {:keys [directives name]}]
            ;; Both branches are tested independently, so a file with added and removed directives
            ;; appears in both groups, and a file with neither is skipped.
            (cond-> acc
              (seq (:added directives))
              (update :added conj {:name name
                                   :directives (map-directives (:added directives))})
              (seq (:removed directives))
              (update :removed conj {:name name
                                     :directives (map-directives (:removed directives))})))
          {:added [] :removed []}
          file-results))

(defn compute-scores
  "Compute file scores and aggregate code health from delta result.
   Returns map with :scores, :code-health, and :old-code-health"
  [delta-analysis-result]
  (let [scores (result/file-scores delta-analysis-result)]
    {:scores scores
     :code-health (result/weighted-score scores :score :loc)
     :old-code-health (result/weighted-score scores :old-score :old-loc)}))

(defn compute-negative-review?
  "Compute whether this delta result should be marked as a failing review.
   
   When quality gates are enabled (file-results have :enabled-gates), uses the qg-summary.
   Otherwise falls back to checking files below threshold with warning-level findings."
  [file-results suppressions code-health-alert-level qg-summary]
  (boolean 
    ;; If any file has gates enabled, only a non-empty :fail list decides, and suppressions and the
    ;; alert level are ignored.
    (if (some :enabled-gates file-results)
      (not-empty (:fail qg-summary))
      (first (result/keep-findings 
               (result/negative-review-pred code-health-alert-level) 
               suppressions 
               file-results)))))

(defn finding-function
  "Extract the function from locations when there's exactly one.
   Findings with multiple locations are file-level and return nil."
  [locations]
  ;; Two or more locations give nil rather than the first function.
  (when (= 1 (count locations))
    (:function (first locations))))

(defn affected-hotspots
  "Count files marked as hotspots in file-results"
  [file-results]
  (count (filter :hotspot? file-results)))
