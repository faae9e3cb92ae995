;; Accessors of the system map that ixravan.main builds.
(ns ixravan.features.api.core)

;; A function that gives the analytics db spec.
(defn api-analytics-db-source [system]
  (:analytics-db-source system))

(defn api-auth [system]
  (:auth system))

(defn api-projects [system]
  (:projects system))

(defn api-analyses [system]
  (:analyses system))
