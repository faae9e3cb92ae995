;; Drives the analytics API functions directly against the system that system-with-data builds,
;; with ada and bob as callers in different accounts. Each test expects to see only what it adds
;; itself, such as exactly two tags, and relies on ada reaching projects 1 and 2 but not 3. The
;; assertions run in order on shared state: later steps read the tags, areas, units and metrics
;; that earlier steps created.
(ns ixravan.features.api.analytics-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is testing]]
            [ixravan.features.api.analytics :as analytics]
            [ixravan.test-support :refer [ada bob db system-with-data]]))

(deftest tags-are-kept-per-account
  (let [system (system-with-data "results")
        {:keys [status body]} (analytics/add-tag system ada {:name "backend"})
        tag-id (:id body)]
    (analytics/add-tag system ada {:name "api"})
    (is (= 201 status))
    ;; Tags come back ordered by name, so api is listed first although it was added second.
    (is (= ["api" "backend"] (map :name (-> (analytics/analytical-tags system ada {}) :body :tags))))
    (testing "paging and filter"
      ;; Two tags at one per page: max-pages is (quot (+ 2 0) 1) = 2, and page 2 drops one tag and
      ;; keeps backend.
      (is (= {:page 2 :max-pages 2 :tags [{:id tag-id :name "backend"}]}
             (:body (analytics/analytical-tags system ada {:page 2 :page-size 1}))))
      ;; The filter ignores case: BACK matches backend.
      (is (= ["backend"] (map :name (-> (analytics/analytical-tags system ada {:filter-str "BACK"}) :body :tags)))))
    (is (= "service" (-> (analytics/edit-tag system ada tag-id {:name "service"}) :body :name)))
    (testing "another account neither sees nor reaches the tag"
      (is (empty? (-> (analytics/analytical-tags system bob {}) :body :tags)))
      (is (= 404 (:status (analytics/get-tag system bob tag-id))))
      ;; Deleting another account's tag answers success false rather than 404, and the tag
      ;; survives, as ada's later delete shows.
      (is (= {:success false} (:body (analytics/delete-tag system bob tag-id)))))
    (is (= 400 (:status (analytics/get-tag system ada "not a number"))))
    (is (= {:success true} (:body (analytics/delete-tag system ada tag-id))))
    (is (= 404 (:status (analytics/get-tag system ada tag-id))))))

(deftest tags-are-assigned-to-projects
  (let [system (system-with-data "results")
        tag-id (-> (analytics/add-tag system ada {:name "backend"}) :body :id)
        project-tags #(-> (analytics/analytical-tags system ada {} {:project-id 1}) :body :tags)]
    ;; Project 1 gets its analytical unit from this first assignment.
    (is (= {:success true} (:body (analytics/assign-tags system ada {:project-id 1 :tag-ids [tag-id]}))))
    (is (= [{:id tag-id :name "backend"}] (project-tags)))
    (testing "a project or tag of another account is not found"
      ;; ada cannot reach project 3, and bob cannot use ada's tag, so both calls answer 404.
      (is (= 404 (:status (analytics/assign-tags system ada {:project-id 3 :tag-ids [tag-id]}))))
      (is (= 404 (:status (analytics/assign-tags system bob {:project-id 3 :tag-ids [tag-id]})))))
    (is (= {:success true} (:body (analytics/unassign-tags system ada {:project-id 1 :tag-ids [tag-id]}))))
    (is (empty? (project-tags)))
    (analytics/assign-tags system ada {:project-id 1 :tag-ids [tag-id]})
    ;; Only project 1 has a unit in this test, so the first listed project is project 1.
    (let [unit-id (-> (analytics/analytical-projects system ada {}) :body :projects first :analytical-unit-id)]
      (is (= {:success true} (:body (analytics/unassign-tag-from-unit system ada {:project-id 1 :tag-id tag-id
                                                                                  :analytical-unit-id unit-id}))))
      (is (empty? (project-tags))))))

(deftest areas-hold-sub-areas-and-projects
  (let [system (system-with-data "results")
        root (-> (analytics/add-area system ada {:name "Finance"}) :body :id)
        child (-> (analytics/add-area system ada {:name "Cards" :parent-area-id root}) :body :id)
        area #(:body (analytics/get-area system ada %))]
    (testing "a project the caller cannot reach is skipped"
      ;; Project 3 is out of ada's reach and is skipped, yet the call still reports success.
      (is (= {:success true} (:body (analytics/assign-area system ada {:area-id child :project-ids [2 3]})))))
    ;; An area lists only its direct children: root holds child but no projects, because project 2
    ;; went into child.
    (is (= {:id root :name "Finance" :parent-area-id nil :areas [child] :projects []} (area root)))
    (is (= [2] (:projects (area child))))
    (is (= ["Cards" "Finance"] (map :name (-> (analytics/analytical-areas system ada {}) :body :areas))))
    (is (= [{:project-id 2 :name "Billing" :parent-area-id child}]
           (map #(dissoc % :analytical-unit-id) (-> (analytics/analytical-projects system ada {}) :body :projects))))
    (is (= "Card payments" (-> (analytics/edit-area system ada child {:name "Card payments"}) :body :name)))
    (is (= 404 (:status (analytics/get-area system bob root))))
    (is (= 404 (:status (analytics/add-area system bob {:name "Mine" :parent-area-id root}))))
    (is (= {:success true} (:body (analytics/unassign-area-project system ada child 2))))
    ;; Puts projects back into child so that unassign-area has some to remove.
    (analytics/assign-area system ada {:area-id child :project-ids [1 2]})
    (is (= {:success true} (:body (analytics/unassign-area system ada child))))
    (is (empty? (:projects (area child))))
    (is (= {:success true} (:body (analytics/delete-area system ada child))))
    (is (empty? (:areas (area root))))))

(deftest metrics-of-units-areas-and-the-user
  (let [system (system-with-data "results")
        root (-> (analytics/add-area system ada {:name "Finance"}) :body :id)
        child (-> (analytics/add-area system ada {:name "Cards" :parent-area-id root}) :body :id)
        _ (analytics/assign-area system ada {:area-id root :project-ids [1]})
        _ (analytics/assign-area system ada {:area-id child :project-ids [2]})
        [unit-1 unit-2] (->> (analytics/analytical-projects system ada {}) :body :projects
                             ;; Sorting by project id makes unit-1 the unit of project 1, which
                             ;; sits in root, and unit-2 that of project 2, which sits in child.
                             (sort-by :project-id) (map :analytical-unit-id))]
    (doseq [[unit value at] [[unit-1 8.0 "2026-01-01"] [unit-1 9.0 "2026-02-01"] [unit-2 6.0 "2026-02-01"]
                             [unit-1 1.0 "2999-01-01"]]]
      ;; The insert names no columns, so it relies on the table's column order: unit, metric,
      ;; value, measurement time.
      (jdbc/execute! (db system) ["INSERT INTO analytical_unit_metrics VALUES (?, 'code-health', ?, ?)"
                                  unit value (str at " 00:00:00")]))
    (is (= [8.0 9.0 1.0] (map :value (:body (analytics/query-analytical-unit system ada {:analytical-unit-id unit-1})))))
    (testing "an area averages per date over the projects of its sub-areas too"
      ;; root covers project 1 directly and project 2 through child. The first date has only 8.0,
      ;; the second averages 9.0 and 6.0 to 7.5, and the far-future date has only 1.0.
      (is (= [8.0 7.5 1.0] (map :value (:body (analytics/query-area system ada {:area-id root}))))))
    (testing "the user's area takes the latest values up to now"
      ;; The far-future row lies after the present instant and is left out. That leaves 9.0 and 6.0
      ;; as the latest values, which average to 7.5 over root, the only root area.
      (is (= {"code-health" 7.5} (-> (analytics/query-user system ada {}) :body :areas first :metrics))))
    (is (= 404 (:status (analytics/query-area system bob {:area-id root}))))
    (is (= 404 (:status (analytics/query-analytical-unit system bob {:analytical-unit-id unit-1}))))))
