;; HTTP API handlers for analytical tags, analytical areas, project listings and metric queries,
;; each scoped to the account of the authenticated caller. Each public handler resolves that
;; account and the analytics database spec from the system map, delegates to the tag-query,
;; analysis-query or service namespaces, and wraps the result in an ok or created response.
;; Handlers run their work inside with-exceptions-as-bad-request. List endpoints go through
;; paginated-data, which pages and filters the complete result set that a query returns.
(ns ixravan.features.api.analytics
  (:require [clojure.set :refer [rename-keys]]
            [ixravan.features.analytics.analysis-queries.read :as aq-read]
            [ixravan.features.analysis.util :as analysis-util]
            [ixravan.features.analytics.analysis-queries.service :as service]
            [ixravan.features.analytics.analysis-queries.core :as analysis-queries]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.components.auth :as auth]
            [ixravan.features.components.project :as project]
            [ixravan.features.analytics.tag-queries.core :as tag-queries]
            [ixravan.features.util.api :as api-utils :refer [with-exceptions-as-bad-request]]
            [medley.core :as m]
            [slingshot.slingshot :refer [throw+]])
  (:import (java.time Instant)))

;; The analytics source from api-core is a function, so it is invoked on every call to get a fresh
;; db spec rather than being stored.
(defn- db-spec [system]
  ((api-core/api-analytics-db-source system)))

(defn- user [system request]
  (let [auth-component (api-core/api-auth system)]
    (auth/user auth-component request)))

;; Every tag and area query takes this value as its account scope; if the user map carries neither
;; key the result is nil.
(defn- account-id [system request]
  (let [user (user system request)]
    ;; the account id is either a top-level key or nested under :account
    (or (:account-id user)
        (get-in user [:account :id]))))

;; Missing options default to page 1, an empty filter and the shared default page limit. data-fn
;; receives the db spec and must return the whole ordered collection; paging happens afterwards,
;; and the page is placed under results-k in the response body.
(defn- paginated-data
  [system data-fn results-k {:keys [page filter-str page-size]
                             :or   {page      1
                                    filter-str ""
                                    page-size  api-utils/default-page-limit}
                             :as   _options}]
  (let [db-spec (db-spec system)]
    (api-utils/ok
     (analysis-util/paginated-ordered-data (data-fn db-spec)
                                           {:page       page
                                            :page-size  page-size
                                            :filter-str filter-str
                                            :results-k  results-k}))))
;; Builds an id-to-project map of only the projects the user can access, so a lookup for any other
;; id returns nil.
(defn- project-lookup [system user]
  (let [project-component (api-core/api-projects system)]
    (m/index-by :id (project/all-accessible-projects project-component user))))

;; Turns a project id into the full project map, or throws a slingshot :not-found map when the id
;; is absent or not accessible to the caller.
(defn- get-project [system request project-id]
  (let [user          (user system request)
        id->project   (project-lookup system user)]
    (or (get id->project project-id)
        (throw+ {:type :not-found
                 :message "Project not found"}))))

;; The three-argument arity lists every tag of the account; the four-argument arity also resolves
;; project-id and passes the search params to the tag query. Both reduce each tag to its id and
;; name.
(defn analytical-tags
  ([system request options]
   (with-exceptions-as-bad-request
     (let [data-fn (fn [db-spec]
                     (->> (tag-queries/analytical-tags db-spec (account-id system request))
                          (map #(select-keys % [:id :name]))))]
       (paginated-data system data-fn :tags options))))
  ;; get-project runs inside data-fn, so an inaccessible project fails while the page data is being
  ;; produced.
  ([system request result-options
    {:keys [project-id]
     :as search-params}]
   (with-exceptions-as-bad-request
     (let [data-fn (fn [db-spec]
                     (mapv #(select-keys % [:id :name])
                           (tag-queries/analytical-tags db-spec
                                                        (account-id system request)
                                                        (get-project system request project-id)
                                                        search-params)))]
       (paginated-data system data-fn :tags result-options)))))

;; Only the name from the body is used; other body keys are ignored.
(defn add-tag [system request {:keys [name] :as _body}]
  (with-exceptions-as-bad-request
    (let [db-spec (db-spec system)]
      (api-utils/created (tag-queries/add-analytical-tag db-spec
                                                         (account-id system request)
                                                         name)))))

(defn get-tag [system request tag-id]
  (with-exceptions-as-bad-request
    (let [db-spec (db-spec system)]
      (api-utils/ok (tag-queries/get-analytical-tag db-spec
                                                    (account-id system request)
                                                    tag-id)))))

(defn edit-tag [system request tag-id params]
  (with-exceptions-as-bad-request
    (let [db-spec (db-spec system)]
      (api-utils/ok (tag-queries/edit-analytical-tag db-spec
                                                     (account-id system request)
                                                     tag-id
                                                     params)))))

;; The response body is a map whose :success holds whatever the delete query returns.
(defn delete-tag [system request tag-id]
  (with-exceptions-as-bad-request
    (api-utils/ok {:success (tag-queries/delete-analytical-tag (db-spec system)
                                                               (account-id system request)
                                                               tag-id)})))

;; The arguments are evaluated in order, so get-project throws for an unknown or inaccessible
;; project before the assignment query runs.
(defn assign-tags [system request
                   {:keys [project-id] :as params}]
  (with-exceptions-as-bad-request
    (api-utils/ok {:success (tag-queries/assign-analytical-tags (db-spec system)
                                                                (account-id system request)
                                                                (get-project system request project-id)
                                                                params)})))
;; The project is resolved the same way as in assign-tags, so access is checked before anything is
;; unassigned.
(defn unassign-tags [system request
                     {:keys [project-id] :as params}]
  (with-exceptions-as-bad-request
    (api-utils/ok {:success (tag-queries/unassign-analytical-tags (db-spec system)
                                                                  (account-id system request)
                                                                  (get-project system request project-id)
                                                                  params)})))

;; The whole params map, project-id included, is passed on after the project has been resolved.
(defn unassign-tag-from-unit [system request
                              {:keys [project-id] :as params}]
  (with-exceptions-as-bad-request
    (api-utils/ok {:success (tag-queries/unassign-analytical-tag-from-unit (db-spec system)
                                                                           (account-id system request)
                                                                           (get-project system request project-id)
                                                                           params)})))

;; Lists the account's analytical units of type :project. The unit's own :id is renamed to
;; :analytical-unit-id so that it stays distinct from :project-id in the output.
(defn analytical-projects [system request options]
  (with-exceptions-as-bad-request
    (let [data-fn (fn [db-spec]
                    (->> (aq-read/analytical-units-for-account-by-type db-spec (account-id system request) :project)
                         (map #(rename-keys (select-keys % [:id :project-id :name :parent-area-id])
                                            {:id :analytical-unit-id}))))]
      (paginated-data system data-fn :projects options))))

;; Keys missing from the area map are left out of the response instead of appearing as nil.
(defn- area->api-representation [area]
  (select-keys area [:id :name :parent-area-id :areas :projects]))

(defn analytical-areas [system request options]
  (with-exceptions-as-bad-request
    (let [data-fn (fn [db-spec]
                    (->> (tag-queries/analytical-areas db-spec (account-id system request))
                         (map area->api-representation)))]
      (paginated-data system data-fn :areas options))))

;; parent-area-id may be absent from the body, and it is then passed on as nil.
(defn add-area [system request {:keys [name parent-area-id] :as _body}]
  (with-exceptions-as-bad-request
    (let [db-spec (db-spec system)]
      (api-utils/created (area->api-representation
                          (tag-queries/add-analytical-area db-spec
                                                           (account-id system request)
                                                           name
                                                           parent-area-id))))))

;; The edited area returned by the query is trimmed to the API shape before the response is built.
(defn edit-area [system request area-id params]
  (with-exceptions-as-bad-request
    (let [db-spec (db-spec system)]
      (api-utils/ok (area->api-representation
                     (tag-queries/edit-analytical-area db-spec
                                                       (account-id system request)
                                                       area-id
                                                       params))))))

(defn get-area [system request area-id]
  (with-exceptions-as-bad-request
    (let [db-spec (db-spec system)]
      (api-utils/ok (area->api-representation
                     (tag-queries/get-analytical-area db-spec
                                                      (account-id system request)
                                                      area-id))))))

(defn delete-area [system request area-id]
  (with-exceptions-as-bad-request
    (let [db-spec (db-spec system)]
      (api-utils/ok {:success (tag-queries/delete-analytical-area db-spec
                                                                  (account-id system request)
                                                                  area-id)}))))

;; Unlike assign-tags, project ids are looked up here without throwing: an id the caller cannot
;; access maps to nil in projects, and that lazy sequence is handed on to the area assignment
;; unchanged.
(defn assign-area [system request {:keys [area-id project-ids] :as _body}]
  (with-exceptions-as-bad-request
    (let [project-component (api-core/api-projects system)
          project-lookup    (m/index-by :id (project/all-accessible-projects project-component (user system request)))
          projects          (map project-lookup project-ids)
          db-spec           (db-spec system)]
      (api-utils/ok {:success (tag-queries/assign-analytical-area db-spec
                                                                  (account-id system request)
                                                                  area-id
                                                                  projects)}))))

;; This unassigns the area as a whole; unassign-area-project below removes a single project.
(defn unassign-area [system request area-id]
  (with-exceptions-as-bad-request
    (let [db-spec (db-spec system)]
      (api-utils/ok {:success (tag-queries/unassign-analytical-area db-spec
                                                                    (account-id system request)
                                                                    area-id)}))))

;; project-id is passed straight through and is not resolved against the caller's accessible
;; projects.
(defn unassign-area-project [system request area-id project-id]
  (with-exceptions-as-bad-request
    (let [db-spec (db-spec system)]
      (api-utils/ok {:success (tag-queries/unassign-analytical-area-project db-spec
                                                                            (account-id system request)
                                                                            area-id
                                                                            project-id)}))))

;; The body is ignored; the current instant is taken as the reference time for the user area query.
(defn query-user [system request _body]
  (with-exceptions-as-bad-request
    (let [db-spec      (db-spec system)
          account-id   (account-id system request)]
      (api-utils/ok (service/user-area db-spec account-id (Instant/now))))))

;; assert-area checks area-id against the caller's account, with :not-found as the failure kind,
;; before any metrics are computed. The metrics query itself receives only the db spec and the
;; body, not the account id.
(defn query-area [system request {:keys [area-id] :as body}]
  (with-exceptions-as-bad-request
    (let [db-spec       (db-spec system)
          account-id    (account-id system request)]
      (tag-queries/assert-area db-spec account-id area-id :not-found)
      (api-utils/ok (analysis-queries/query-area-metrics db-spec body)))))

;; The same pattern as query-area: the analytical unit is checked against the account first, and
;; only then is the body passed to the metrics query.
(defn query-analytical-unit [system request {:keys [analytical-unit-id] :as body}]
  (with-exceptions-as-bad-request
    (let [db-spec       (db-spec system)
          account-id    (account-id system request)]
      (tag-queries/assert-analytical-unit db-spec account-id analytical-unit-id :not-found)
      (api-utils/ok (analysis-queries/query-analytical-unit-metrics db-spec body)))))
