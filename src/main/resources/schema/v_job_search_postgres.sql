SELECT j.objectid, j.job_id, j.job_name, j.job_template_id, j.assigned_type, j.assigned_to, j.diagram, j.diagram_version{extPropertiesSelect}
FROM {jobs} j
