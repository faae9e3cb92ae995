;; Reads of the analytical units of an account.
(ns ixravan.features.analytics.analysis-queries.read
  (:require [clojure.java.jdbc :as jdbc]))

;; The account's units of type (:project or :area), ordered by name.
(defn analytical-units-for-account-by-type [db-spec account-id type]
  (jdbc/query db-spec ["SELECT id, name, project_id, parent_area_id FROM analytical_units WHERE account_id = ? AND type = ? ORDER BY name, id"
                       account-id (name type)]))
