;; Metric rows of analytical units and areas.
(ns ixravan.features.analytics.analysis-queries.core
  (:require [clojure.java.jdbc :as jdbc]))

;; The unit's metric rows {:metric :value :measured-at}, oldest first.
(defn query-analytical-unit-metrics [db-spec {:keys [analytical-unit-id]}]
  (jdbc/query db-spec [(str "SELECT metric, \"VALUE\", measured_at FROM analytical_unit_metrics"
                            " WHERE analytical_unit_id = ? ORDER BY measured_at, metric")
                       analytical-unit-id]))

;; The area's metric rows: per metric and date, the average over the project units in the area and
;; in its sub-areas, oldest first.
(defn query-area-metrics [db-spec {:keys [area-id]}]
  (jdbc/query db-spec [(str "WITH RECURSIVE tree(id) AS (SELECT id FROM analytical_units WHERE id = ?"
                            " UNION ALL SELECT u.id FROM analytical_units u JOIN tree ON u.parent_area_id = tree.id)"
                            " SELECT m.metric, CAST(AVG(m.\"VALUE\") AS DOUBLE PRECISION) AS \"VALUE\", m.measured_at FROM analytical_unit_metrics m"
                            " JOIN analytical_units u ON u.id = m.analytical_unit_id JOIN tree ON tree.id = u.id"
                            " WHERE u.type = ? GROUP BY m.metric, m.measured_at ORDER BY m.measured_at, m.metric")
                       area-id "project"]))
