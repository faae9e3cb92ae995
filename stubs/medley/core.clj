;; Stand-in for medley.core, which no registry here serves at a version that has index-by. It holds
;; only the member that this project calls.
(ns medley.core)

;; A map from (f x) to x for each x of coll; a later x wins over an earlier one with the same key.
(defn index-by [f coll]
  (into {} (map (juxt f identity)) coll))
