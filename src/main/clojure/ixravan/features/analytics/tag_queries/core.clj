;; Analytical tags and areas of an account, and their assignment to the analytical units of
;; projects. A project gets its unit, made from the project map, the first time that tags or an
;; area are assigned to it. A tag, area or unit that is not the account's throws {:type :not-found}.
(ns ixravan.features.analytics.tag-queries.core
  (:require [clojure.java.jdbc :as jdbc]
            [ixravan.features.analytics.analysis-queries.read :as aq-read]
            [slingshot.slingshot :refer [throw+]]))

(defn- assert-found [rows failure-type message]
  (or (first rows)
      (throw+ {:type failure-type :message message})))

(defn- changed? [[row-count]]
  (pos? row-count))

(defn assert-area [db-spec account-id area-id failure-type]
  (assert-found (jdbc/query db-spec ["SELECT id FROM analytical_units WHERE id = ? AND account_id = ? AND type = ?"
                                     area-id account-id "area"])
                failure-type "Analytical area not found"))

(defn assert-analytical-unit [db-spec account-id analytical-unit-id failure-type]
  (assert-found (jdbc/query db-spec ["SELECT id FROM analytical_units WHERE id = ? AND account_id = ?"
                                     analytical-unit-id account-id])
                failure-type "Analytical unit not found"))

;; The id of the project's unit, or nil when it has none yet.
(defn- existing-project-unit-id [db-spec account-id project-id]
  (:id (first (jdbc/query db-spec ["SELECT id FROM analytical_units WHERE account_id = ? AND project_id = ?"
                                    account-id project-id]))))

(defn- project-unit-id [db-spec account-id {:keys [id name]}]
  (or (existing-project-unit-id db-spec account-id id)
      (:id (first (jdbc/insert! db-spec :analytical_units {:account-id account-id :type "project"
                                                            :name name :project-id id})))))

;; The account's tags, or with a project those assigned to the project's unit, ordered by name.
(defn analytical-tags
  ([db-spec account-id]
   (jdbc/query db-spec ["SELECT id, name FROM analytical_tags WHERE account_id = ? ORDER BY name, id" account-id]))
  ([db-spec account-id project _search-params]
   (jdbc/query db-spec [(str "SELECT t.id, t.name FROM analytical_tags t"
                             " JOIN analytical_unit_tags ut ON ut.tag_id = t.id"
                             " JOIN analytical_units u ON u.id = ut.analytical_unit_id"
                             " WHERE t.account_id = ? AND u.project_id = ? ORDER BY t.name, t.id")
                        account-id (:id project)])))

(defn get-analytical-tag [db-spec account-id tag-id]
  (assert-found (jdbc/query db-spec ["SELECT id, name FROM analytical_tags WHERE id = ? AND account_id = ?" tag-id account-id])
                :not-found "Analytical tag not found"))

(defn add-analytical-tag [db-spec account-id name]
  (let [[{:keys [id]}] (jdbc/insert! db-spec :analytical_tags {:account-id account-id :name name})]
    (get-analytical-tag db-spec account-id id)))

(defn edit-analytical-tag [db-spec account-id tag-id {:keys [name]}]
  (get-analytical-tag db-spec account-id tag-id)
  (jdbc/update! db-spec :analytical_tags {:name name} ["id = ?" tag-id])
  (get-analytical-tag db-spec account-id tag-id))

;; Whether the tag went; its assignments go with it.
(defn delete-analytical-tag [db-spec account-id tag-id]
  (jdbc/with-db-transaction [tx db-spec]
    (jdbc/delete! tx :analytical_unit_tags ["tag_id IN (SELECT id FROM analytical_tags WHERE id = ? AND account_id = ?)"
                                            tag-id account-id])
    (changed? (jdbc/delete! tx :analytical_tags ["id = ? AND account_id = ?" tag-id account-id]))))

(defn assign-analytical-tags [db-spec account-id project {:keys [tag-ids]}]
  (run! #(get-analytical-tag db-spec account-id %) tag-ids)
  (let [unit-id (project-unit-id db-spec account-id project)]
    (doseq [tag-id tag-ids]
      (jdbc/execute! db-spec ["MERGE INTO analytical_unit_tags (analytical_unit_id, tag_id) KEY (analytical_unit_id, tag_id) VALUES (?, ?)"
                              unit-id tag-id]))
    true))

;; Whether any of the tags was assigned to the project's unit.
(defn unassign-analytical-tags [db-spec account-id project {:keys [tag-ids]}]
  (let [unit-id (existing-project-unit-id db-spec account-id (:id project))]
    (pos? (reduce + 0 (map #(first (jdbc/delete! db-spec :analytical_unit_tags ["analytical_unit_id = ? AND tag_id = ?" unit-id %]))
                           tag-ids)))))

;; Whether the tag was assigned to the account's unit analytical-unit-id.
(defn unassign-analytical-tag-from-unit [db-spec account-id _project {:keys [tag-id analytical-unit-id]}]
  (assert-analytical-unit db-spec account-id analytical-unit-id :not-found)
  (changed? (jdbc/delete! db-spec :analytical_unit_tags ["analytical_unit_id = ? AND tag_id = ?" analytical-unit-id tag-id])))

;; The account's areas, ordered by name, each with the ids of its child areas under :areas and the
;; ids of the projects in it under :projects.
(defn analytical-areas [db-spec account-id]
  (let [areas    (aq-read/analytical-units-for-account-by-type db-spec account-id :area)
        projects (group-by :parent-area-id (aq-read/analytical-units-for-account-by-type db-spec account-id :project))
        children (group-by :parent-area-id areas)]
    (map (fn [{:keys [id] :as area}]
           (assoc area
                  :areas (mapv :id (children id))
                  :projects (mapv :project-id (projects id))))
         areas)))

(defn get-analytical-area [db-spec account-id area-id]
  (assert-found (filter #(= area-id (:id %)) (analytical-areas db-spec account-id))
                :not-found "Analytical area not found"))

(defn add-analytical-area [db-spec account-id name parent-area-id]
  (when parent-area-id
    (assert-area db-spec account-id parent-area-id :not-found))
  (let [[{:keys [id]}] (jdbc/insert! db-spec :analytical_units {:account-id account-id :type "area"
                                                                 :name name :parent-area-id parent-area-id})]
    (get-analytical-area db-spec account-id id)))

;; Changes the name and the parent area that params hold.
(defn edit-analytical-area [db-spec account-id area-id params]
  (assert-area db-spec account-id area-id :not-found)
  (let [changes (select-keys params [:name :parent-area-id])]
    (when-let [parent-area-id (:parent-area-id changes)]
      (assert-area db-spec account-id parent-area-id :not-found))
    (when (seq changes)
      (jdbc/update! db-spec :analytical_units changes ["id = ?" area-id])))
  (get-analytical-area db-spec account-id area-id))

;; Whether the area went; what was in it is left without a parent area.
(defn delete-analytical-area [db-spec account-id area-id]
  (jdbc/with-db-transaction [tx db-spec]
    (let [deleted (changed? (jdbc/delete! tx :analytical_units ["id = ? AND account_id = ? AND type = ?"
                                                                area-id account-id "area"]))]
      (when deleted
        (jdbc/update! tx :analytical_units {:parent-area-id nil} ["parent_area_id = ?" area-id]))
      deleted)))

;; Puts the units of the projects in the area; nil projects are skipped.
(defn assign-analytical-area [db-spec account-id area-id projects]
  (assert-area db-spec account-id area-id :not-found)
  (doseq [project (remove nil? projects)]
    (jdbc/update! db-spec :analytical_units {:parent-area-id area-id}
                  ["id = ?" (project-unit-id db-spec account-id project)]))
  true)

;; Takes every project out of the area; whether there was any.
(defn unassign-analytical-area [db-spec account-id area-id]
  (assert-area db-spec account-id area-id :not-found)
  (changed? (jdbc/update! db-spec :analytical_units {:parent-area-id nil} ["parent_area_id = ? AND type = ?" area-id "project"])))

(defn unassign-analytical-area-project [db-spec account-id area-id project-id]
  (assert-area db-spec account-id area-id :not-found)
  (changed? (jdbc/update! db-spec :analytical_units {:parent-area-id nil} ["parent_area_id = ? AND project_id = ?" area-id project-id])))
