package main.java;

/*
Load ontology and convert it to .csv files
The output csv files are saved in the ontology_path
 */

public class owl2csv {
    public static void main(String[] args) {

        // args[0] is the file name and args[1] its directory, ending in a separator.
        OWLAPI owlapi= new OWLAPI(args[0], args[1]);
        owlapi.getSuperClass();
        owlapi.getAssociation();
    }

}
