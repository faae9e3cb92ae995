;; Stand-in for semantic-csv.core, which no registry here serves. It holds only the members that
;; ixravan.util.csv aliases, and hands the reading and writing of CSV on to clojure.data.csv.
(ns semantic-csv.core
  (:require [clojure.data.csv :as csv]
            [clojure.java.io :as io]
            [clojure.string :as str]))

(defn- comment-row? [row]
  (str/starts-with? (first row) "#"))

;; Reads the whole file. Rows whose first cell starts with # are dropped unless :remove-comments is
;; false; with :mappify (the default) the first row is the header and each later row a map keyed by
;; its keywordized cells.
(defn slurp-csv [file & {:keys [mappify remove-comments] :or {mappify true remove-comments true}}]
  (with-open [reader (io/reader file)]
    (let [rows (cond->> (csv/read-csv reader)
                 remove-comments (remove comment-row?))]
      (if mappify
        (let [header (map keyword (first rows))]
          (mapv #(zipmap header %) (rest rows)))
        (vec rows)))))

;; Turns maps into a header row of their key names followed by one vector of values a map.
(defn vectorize [rows]
  (let [header (keys (first rows))]
    (cons (mapv name header)
          (map #(mapv % header) rows))))

;; Writes the rows, vectors as they are and maps through vectorize, to file (a path or a writer).
(defn spit-csv [file rows]
  (with-open [writer (io/writer file)]
    (csv/write-csv writer (if (map? (first rows)) (vectorize rows) rows))))

;; Applies cast-fns, a function for every value or a map from key to function, to each row.
(defn cast-with [cast-fns rows]
  (map (fn [row]
         (if (map? cast-fns)
           (reduce-kv (fn [r k f] (if (contains? r k) (update r k f) r)) row cast-fns)
           (if (map? row)
             (update-vals row cast-fns)
             (mapv cast-fns row))))
       rows))

(defn ->int [x]
  (if (string? x) (Integer/parseInt (str/trim x)) (int x)))

(defn ->double [x]
  (if (string? x) (Double/parseDouble (str/trim x)) (double x)))

(defn ->float [x]
  (if (string? x) (Float/parseFloat (str/trim x)) (float x)))

(defn ->boolean [x]
  (if (string? x) (Boolean/parseBoolean (str/trim x)) (boolean x)))
