;; The start of the HTTP API: reads its settings from the environment, applies the schema, builds
;; the system map that ixravan.features.api.core reads and serves every handler under /api.
(ns ixravan.main
  (:require [cheshire.generate :as generate]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [ixravan.features.api.analytics :as analytics]
            [ixravan.features.api.safeguards.mcp :as mcp]
            [ixravan.features.api.safeguards.pr :as pr]
            [ixravan.util.csv :as csv]
            [ring.adapter.jetty :as jetty]
            [ring.middleware.json :refer [wrap-json-body wrap-json-response]]
            [ring.middleware.keyword-params :refer [wrap-keyword-params]]
            [ring.middleware.params :refer [wrap-params]])
  (:import (java.io StringWriter)
           (org.joda.time DateTime))
  (:gen-class))

;; Joda DateTime values in response bodies are written in their string form; without this encoder
;; cheshire throws on them when wrap-json-response encodes a body.
(generate/add-encoder DateTime generate/encode-str)

;; Rows come back with kebab-case keys, and maps go in with snake_case columns.
(defn db-spec [jdbc-url]
  {:connection-uri jdbc-url
   :identifiers    #(str/replace (str/lower-case %) "_" "-")
   :entities       #(str/replace % "-" "_")})

;; Splits schema.sql at each semicolon and the whitespace after it, so the file can hold no
;; semicolon except between statements. -main runs this on every start against the same database.
(defn apply-schema [db-spec]
  (jdbc/db-do-commands db-spec (str/split (slurp (io/resource "schema.sql")) #";\s*")))

;; Every component shares the one db-spec; the analytics source is a function that returns it,
;; which is what api-analytics-db-source hands out.
(defn system [db-spec results-dir]
  {:analytics-db-source (constantly db-spec)
   :auth                {:db-spec db-spec}
   :projects            {:db-spec db-spec}
   :analyses            {:db-spec db-spec :results-dir results-dir}})

;; nil stays nil. A string that is no long, such as "x" or a digit string too large for a long,
;; gives nil too.
(defn- id [s]
  (some-> s parse-long))

;; page, page-size and filter of the query, leaving out those that are absent.
(defn- list-options [{:keys [params]}]
  ;; Dropping nil values lets the handlers' own defaults apply, so ?page=x behaves as if no page
  ;; were given.
  (into {} (remove (comp nil? val)) {:page       (id (:page params))
                                     :page-size  (id (:page-size params))
                                     :filter-str (:filter params)}))

(defn- pr-params [request project-id]
  (merge (select-keys (:params request) [:from :to]) (list-options request) {:project-id project-id}))

;; The whole CSV is written into memory before the response goes out.
(defn- csv-response [rows]
  (let [writer (StringWriter.)]
    (csv/spit-csv writer rows)
    {:status 200 :headers {"Content-Type" "text/csv"} :body (str writer)}))

;; [method path-pattern handler]: the handler takes the system, the request and the ids that the
;; pattern's groups match.
(def ^:private routes
  [[:get #"/analytics/tags" (fn [s r] (analytics/analytical-tags s r (list-options r)))]
   [:post #"/analytics/tags" (fn [s r] (analytics/add-tag s r (:body r)))]
   [:get #"/analytics/tags/(\d+)" (fn [s r tag-id] (analytics/get-tag s r tag-id))]
   [:put #"/analytics/tags/(\d+)" (fn [s r tag-id] (analytics/edit-tag s r tag-id (:body r)))]
   [:delete #"/analytics/tags/(\d+)" (fn [s r tag-id] (analytics/delete-tag s r tag-id))]
   [:get #"/analytics/projects/(\d+)/tags"
    (fn [s r project-id] (analytics/analytical-tags s r (list-options r) {:project-id project-id}))]
   [:post #"/analytics/tags/assign" (fn [s r] (analytics/assign-tags s r (:body r)))]
   [:post #"/analytics/tags/unassign" (fn [s r] (analytics/unassign-tags s r (:body r)))]
   [:post #"/analytics/tags/unassign-from-unit" (fn [s r] (analytics/unassign-tag-from-unit s r (:body r)))]
   [:get #"/analytics/projects" (fn [s r] (analytics/analytical-projects s r (list-options r)))]
   [:get #"/analytics/areas" (fn [s r] (analytics/analytical-areas s r (list-options r)))]
   [:post #"/analytics/areas" (fn [s r] (analytics/add-area s r (:body r)))]
   [:get #"/analytics/areas/(\d+)" (fn [s r area-id] (analytics/get-area s r area-id))]
   [:put #"/analytics/areas/(\d+)" (fn [s r area-id] (analytics/edit-area s r area-id (:body r)))]
   [:delete #"/analytics/areas/(\d+)" (fn [s r area-id] (analytics/delete-area s r area-id))]
   [:post #"/analytics/areas/assign" (fn [s r] (analytics/assign-area s r (:body r)))]
   [:delete #"/analytics/areas/(\d+)/projects" (fn [s r area-id] (analytics/unassign-area s r area-id))]
   [:delete #"/analytics/areas/(\d+)/projects/(\d+)"
    (fn [s r area-id project-id] (analytics/unassign-area-project s r area-id project-id))]
   [:post #"/analytics/query/user" (fn [s r] (analytics/query-user s r (:body r)))]
   [:post #"/analytics/query/area" (fn [s r] (analytics/query-area s r (:body r)))]
   [:post #"/analytics/query/analytical-unit" (fn [s r] (analytics/query-analytical-unit s r (:body r)))]
   [:get #"/safeguards/mcp/insights" (fn [s r] (mcp/mcp-insights s r))]
   [:get #"/safeguards/mcp/outcomes" (fn [s r] (mcp/mcp-outcomes s r (list-options r)))]
   [:get #"/projects/(\d+)/safeguards/pr/insights" (fn [s r project-id] (pr/insights s (pr-params r project-id)))]
   [:get #"/projects/(\d+)/safeguards/pr/outcomes" (fn [s r project-id] (pr/outcomes s (pr-params r project-id)))]
   [:get #"/projects/(\d+)/analyses/(\d+)/safeguards/pr/outcomes.csv"
    (fn [s _ project-id analysis-id] (csv-response (pr/outcome-pr->csv s project-id analysis-id)))]])

;; Only URIs under /api are routed. The rest of the path must match a pattern whole, and the first
;; route in vector order with the same method wins. re-matches gives a plain string for a pattern
;; without groups and a vector for one with groups, so only the groups become ids. GET
;; /api/analytics/tags/12 fails the whole-path match of /analytics/tags, then matches
;; /analytics/tags/(\d+) as ["/analytics/tags/12" "12"], and the handler gets 12. A handler that
;; returns nil also ends in the 404.
(defn- route [system {:keys [request-method uri] :as request}]
  (or (when-let [[_ path] (re-matches #"/api(/.*)" uri)]
        (some (fn [[method pattern handler]]
                (when-let [match (and (= method request-method) (re-matches pattern path))]
                  (apply handler system request (map id (when (vector? match) (rest match))))))
              routes))
      {:status 404 :body {:error "Not found"}}))

;; The last wrapper sees a request first. wrap-params fills :params before wrap-keyword-params
;; turns their keys into keywords, and wrap-json-body parses the body into a keyword map just
;; before route. wrap-json-response encodes collection bodies as JSON and leaves the CSV string
;; body as it is.
(defn app [system]
  (-> #(route system %)
      (wrap-json-body {:keywords? true})
      wrap-keyword-params
      wrap-params
      wrap-json-response))

;; The local db-spec shadows the function once it is bound; the call in its own init still reaches
;; the function. The schema is applied before the server starts, and Jetty listens on loopback
;; only.
(defn -main [& _]
  (let [setting  #(or (System/getenv %1) %2)
        db-spec  (db-spec (setting "IXRAVAN_JDBC_URL" "jdbc:h2:./ixravan"))]
    (apply-schema db-spec)
    (jetty/run-jetty (app (system db-spec (setting "IXRAVAN_RESULTS_DIR" "results")))
                     {:host "127.0.0.1" :port (parse-long (setting "IXRAVAN_PORT" "8080"))})))
