/*
 * Collects nodes and edges in insertion order. Edges name their nodes by id strings, not by
 * reference, and nothing here checks that a source or target matches an existing node. Both lists
 * are returned live, so adding through getNodes or getEdges has the same effect as addNode or
 * addEdge.
 */
package renretia.model.graph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A graph of nodes joined by weighted edges, e.g. built from a facet whose filters have related
 * filters.
 */
public class Graph implements Serializable {

    private List<Node> nodes = new ArrayList<Node>();
    private List<Edge> edges = new ArrayList<Edge>();

    public List<Node> getNodes() {
        return nodes;
    }

    public void addNode(Node node) {
        nodes.add(node);
    }

    public List<Edge> getEdges() {
        return edges;
    }

    public void addEdge(Edge edge) {
        edges.add(edge);
    }

    public static class Node implements Serializable {

        /**
         * The key that edges use in source and target.
         */
        private String id;
        private String label;
        /**
         * Stored as given; nothing here scales or bounds it.
         */
        private double weight;

        public Node(String id, String label, double weight) {
            this.id = id;
            this.label = label;
            this.weight = weight;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public double getWeight() {
            return weight;
        }
    }

    public static class Edge implements Serializable {

        /**
         * Node ids, matched against Node.getId only by whatever code reads the graph.
         */
        private String source;
        private String target;
        private double weight;

        public Edge(String source, String target, double weight) {
            this.source = source;
            this.target = target;
            this.weight = weight;
        }

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }

        public double getWeight() {
            return weight;
        }
    }
}
