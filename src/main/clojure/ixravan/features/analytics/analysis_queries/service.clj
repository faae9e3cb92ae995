;; The overview of an account's analytics at one instant.
(ns ixravan.features.analytics.analysis-queries.service
  (:require [clojure.java.jdbc :as jdbc]
            [ixravan.features.analytics.analysis-queries.read :as aq-read])
  (:import (java.sql Timestamp)))

;; Per metric, the latest value of each of the account's units measured at or before instant.
(defn- latest-metrics [db-spec account-id instant]
  (jdbc/query db-spec [(str "SELECT m.analytical_unit_id, m.metric, m.\"VALUE\" FROM analytical_unit_metrics m"
                            " JOIN analytical_units u ON u.id = m.analytical_unit_id WHERE u.account_id = ?"
                            " AND m.measured_at = (SELECT MAX(x.measured_at) FROM analytical_unit_metrics x"
                            " WHERE x.analytical_unit_id = m.analytical_unit_id AND x.metric = m.metric AND x.measured_at <= ?)")
                       account-id (Timestamp/from instant)]))

(defn- averages [rows]
  (into (sorted-map)
        (for [[metric metric-rows] (group-by :metric rows)]
          [metric (/ (reduce + 0.0 (map :value metric-rows)) (count metric-rows))])))

;; The account's root areas and root projects, each with :metrics, per metric the average of the
;; latest values at or before instant over the project units in it and in its sub-areas.
(defn user-area [db-spec account-id instant]
  (let [latest   (group-by :analytical-unit-id (latest-metrics db-spec account-id instant))
        areas    (aq-read/analytical-units-for-account-by-type db-spec account-id :area)
        projects (aq-read/analytical-units-for-account-by-type db-spec account-id :project)
        children (group-by :parent-area-id (concat areas projects))
        project-units (fn project-units [unit]
                        (if (:project-id unit)
                          [unit]
                          (mapcat project-units (children (:id unit)))))
        with-metrics #(assoc % :metrics (averages (mapcat (comp latest :id) (project-units %))))]
    {:areas    (map with-metrics (remove :parent-area-id areas))
     :projects (map with-metrics (remove :parent-area-id projects))}))
