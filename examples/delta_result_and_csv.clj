;; Calls the delta-result presentation helpers and the CSV readers on a small delta result and a
;; small CSV file that it writes itself, and prints what comes back.
(require '[clojure.pprint :refer [pprint]]
         '[ixravan.features.delta.result.common :as common]
         '[ixravan.util.csv :as csv])

;; Two files: the first a hotspot whose score falls from 8.9 to 7.5 as it grows from 380 to 420
;; lines, with one added directive; the second unchanged at 9.6 and 120 lines, with one removed
;; directive.
(def file-results
  [{:name "src/payments.clj" :score 7.5 :old-score 8.9 :loc 420 :old-loc 380 :hotspot? true
    :findings [{:category "Complex Method" :level "warning" :locations [{:function "settle"}]}]
    :directives {:added [{:rules ["Complex Method" "Bumpy Road"] :fn-name "settle"}]}}
   {:name "src/ledger.clj" :score 9.6 :old-score 9.6 :loc 120 :old-loc 120
    :findings [{:category "Large File" :level "info" :locations [{:function "post"} {:function "void"}]}]
    :directives {:removed [{:rules ["Large Method"] :fn-name "post"}]}}])

(println "compute-scores:")
(pprint (common/compute-scores {:file-results file-results}))
;; At alert level 8 only src/payments.clj has a new score below the level, and only its finding is
;; at warning level.
(println "compute-negative-review? at alert level 8:" (common/compute-negative-review? file-results [] 8 nil))
(println "directives:")
(pprint (common/directives file-results))
(println "finding-function:" (mapv #(common/finding-function (-> % :findings first :locations)) file-results))
(println "affected-hotspots:" (common/affected-hotspots file-results))

(let [file (java.io.File/createTempFile "ixravan-example" ".csv")]
  (spit file "# exported scores\nfile,score\nsrc/payments.clj,7.5\nsrc/ledger.clj,9.6\n")
  (println "read-csv:" (csv/read-csv (str file)))
  (println "read-csv with scores cast to doubles:" (csv/cast-with {:score csv/->double} (csv/read-csv (str file))))
  (println "read-csv-v2:" (csv/read-csv-v2 (str file) {:mappify false}))
  (println "with-csv-source and mapify:"
           (csv/with-csv-source [rows file]
             ;; rows is pulled as a java.util.function.Supplier until it gives nil. into runs
             ;; eagerly, so every row is read while the with-csv-source body is still running.
             ;; (drop 1) discards the first row before csv/mapify sees the rest.
             (into [] (comp (drop 1) csv/mapify) (take-while some? (repeatedly #(.get ^java.util.function.Supplier rows))))))
  (.delete file))
