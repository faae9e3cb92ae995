;; Checks the CSV helpers on a small file holding a comment line, a header and one row, and on file
;; names that do not exist.
(ns ixravan.util.csv-test
  (:require [clojure.java.io :as io]
            [clojure.test :refer [deftest is]]
            [ixravan.test-support :refer [temp-dir]]
            [ixravan.util.csv :as csv]))

(deftest reading-csv
  (let [dir (temp-dir)
        file (str (io/file dir "scores.csv"))]
    (spit file "# exported\nname,score\na,1\n")
    (is (= [{:name "a" :score "1"}] (csv/read-csv file)))
    ;; With :mappify false, the comment line and the header come back as raw string vectors.
    (is (= [["# exported"] ["name" "score"] ["a" "1"]] (csv/read-csv-v2 file {:mappify false})))
    ;; A missing file gives an empty vector rather than an error.
    (is (= [] (csv/read-csv dir "absent.csv")))
    (is (= [{:name "a" :score "1"}]
           (csv/with-csv-source [rows file]
             ;; Pulls rows until get returns nil; drop 1 skips the comment line so that mapify sees
             ;; the header first.
             (into [] (comp (drop 1) csv/mapify) (take-while some? (repeatedly #(.get ^java.util.function.Supplier rows)))))))
    ;; For a missing file, the body sees rows as nil.
    (is (nil? (csv/with-csv-source [rows (io/file dir "absent.csv")] rows)))))
