;; Paging of complete, ordered result sets for the API handlers.
(ns ixravan.features.analysis.util
  (:require [clojure.string :as str]))

;; Keeps the items whose :name holds filter-str without regard to case (all of them when it is nil
;; or empty), in their order, and puts page number page of page-size items under results-k beside
;; the page number and the page count.
(defn paginated-ordered-data
  [data {:keys [page page-size filter-str results-k]}]
  (let [needle   (str/lower-case (or filter-str ""))
        matching (filter #(str/includes? (str/lower-case (str (:name %))) needle) data)]
    {:page      page
     :max-pages (max 1 (quot (+ (count matching) (dec page-size)) page-size))
     results-k  (->> matching
                     (drop (* (dec page) page-size))
                     (take page-size)
                     vec)}))
