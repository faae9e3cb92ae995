;; Scores and findings of a delta result: per file of :file-results, its :name, new and old :score
;; and :old-score, new and old lines of code :loc and :old-loc, and :findings, each with a :category
;; and a :level.
(ns ixravan.delta.delta-result)

;; Name, scores and lines of code of each file of the delta result.
(defn file-scores [delta-result]
  (mapv #(select-keys % [:name :score :old-score :loc :old-loc]) (:file-results delta-result)))

;; The average of score-k over scores weighted by loc-k, entries lacking either left out; nil when
;; there are no lines of code to weigh.
(defn weighted-score [scores score-k loc-k]
  (let [weighed (filter #(and (number? (score-k %)) (number? (loc-k %))) scores)
        total-loc (reduce + 0 (map loc-k weighed))]
    (when (pos? total-loc)
      (/ (reduce + 0.0 (map #(* (score-k %) (loc-k %)) weighed))
         total-loc))))

;; Holds for a finding of a file whose new score is below alert-level when the finding is at
;; warning level.
(defn negative-review-pred [alert-level]
  (fn [{:keys [score]} {:keys [level]}]
    (and (number? score)
         (< score alert-level)
         (= "warning" level))))

;; The findings of file-results for which (pred file finding) holds, less those that suppressions,
;; a collection of {:name :category}, suppress.
(defn keep-findings [pred suppressions file-results]
  (let [suppressed (set suppressions)]
    (for [{:keys [name findings] :as file} file-results
          finding findings
          :when (and (pred file finding)
                     (not (suppressed {:name name :category (:category finding)})))]
      finding)))
